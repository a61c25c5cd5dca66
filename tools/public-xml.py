"""Writes src/main/res/values/public.xml: every resource that src/main/res defines gets the id
that the given R.java holds for it, so aapt's ids match R.java. aapt counts no id as defined by
its layout, so values/ids.xml declares the ids that layouts and menus use. Run after adding a
resource."""
import os
import re

base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
res = os.path.join(base, "src/main/res")
rjava = open(os.path.join(base, "src/main/java/app/seltedor/ime/R.java"), encoding="utf-8").read()
ids = {}
for cls in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    for f in re.finditer(r"public static int (\w+) = (\d+);", cls.group(2)):
        ids[(cls.group(1), f.group(1))] = int(f.group(2))

defined = set()
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(res, folder)):
        text = open(os.path.join(res, folder, name), encoding="utf-8", errors="ignore").read()
        if kind == "values":
            if name in ("public.xml", "ids.xml"):
                continue
            for m in re.finditer(r'<(string|color|integer|string-array|style|dimen)\s+name="([^"]+)"', text):
                kind2 = {"string-array": "array"}.get(m.group(1), m.group(1))
                defined.add((kind2, m.group(2).replace(".", "_")))
        else:
            defined.add((kind, name.split(".")[0]))
        defined.update(("id", i) for i in re.findall(r'@\+id/(\w+)', text))

used_ids = sorted(name for kind, name in defined if kind == "id")
with open(os.path.join(res, "values/ids.xml"), "w", encoding="utf-8") as w:
    w.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public-xml.py. -->\n<resources>\n')
    w.write("\n".join('    <item type="id" name="%s" />' % i for i in used_ids) + "\n</resources>\n")

lines = []
for (kind, name) in sorted(defined):
    if (kind, name) in ids:
        xml_name = name
        if kind == "style":
            xml_name = re.sub(r"_", ".", name)
        lines.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, xml_name, ids[(kind, name)]))
    else:
        print("not in R.java:", kind, name)
with open(os.path.join(res, "values/public.xml"), "w", encoding="utf-8") as w:
    w.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public-xml.py. -->\n<resources>\n')
    w.write("\n".join(lines) + "\n</resources>\n")
