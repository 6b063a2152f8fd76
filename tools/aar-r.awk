# Turns an AAR's R.txt into the R.java of its package. A symbol the app defines too keeps the app's
# id (from aapt's R.txt, the first file); the others get unique ids of types the app does not use.
FNR == NR { app[$2 " " $3] = $4; next }
{
  value = $0
  sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
  if ($1 == "int" && $2 != "styleable") {
    if (($2 " " $3) in app) value = app[$2 " " $3]
    else {
      if (!($2 in type)) type[$2] = 64 + types++
      value = sprintf("0x7f%02x%04x", type[$2], ++count[$2])
    }
  }
  body[$2] = body[$2] "    public static " $1 " " $3 " = " value ";\n"
}
END {
  printf "package %s;\n\npublic final class R {\n", pkg
  for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
  print "}"
}
