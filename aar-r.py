# Writes the R classes of the unpacked AARs (argv[1]/*.aar.d) as Java sources under argv[2]:
# AARs carry R.txt, not R.class. Library ids there are 0, so each (type, name) gets one app id,
# the same in every package, as in a merged app; styleable indexes keep their values.
import glob, os, re, sys
ids = {}
for d in sorted(glob.glob(os.path.join(sys.argv[1], "*.aar.d"))):
    rtxt = os.path.join(d, "R.txt")
    man = open(os.path.join(d, "AndroidManifest.xml")).read()
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0: continue
    pkg = re.search(r'package="([^"]+)"', man).group(1)
    types = {}
    for line in open(rtxt):
        kind, t, name, value = line.strip().split(" ", 3)
        if kind == "int" and t != "styleable":
            key = (t, name)
            ids.setdefault(key, 0x7f000000 + len(ids) + 1)
            value = hex(ids[key])
        types.setdefault(t, []).append("        public static %s %s = %s;" % (kind, name, value))
    out = os.path.join(sys.argv[2], *pkg.split("."))
    os.makedirs(out, exist_ok=True)
    body = "".join("    public static final class %s\n    {\n%s\n    }\n" % (t, "\n".join(f)) for t, f in types.items())
    open(os.path.join(out, "R.java"), "w").write("package %s;\n\npublic final class R\n{\n%s}\n" % (pkg, body))
