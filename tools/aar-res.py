"""Helpers of tools/android-resources.sh.

rewrite DIR: rewrites each unpacked AAR's res under DIR into what Debian's aapt v1 reads.
rclasses DIR FULL_R OUT: writes each AAR's R class, its R.txt symbols with aapt's ids.
"""
import os
import re
import shutil
import sys


def rewrite(root):
    for lib in sorted(os.listdir(root)):
        res = os.path.join(root, lib, "res")
        if not os.path.isdir(res):
            continue
        # aapt v1 links against API 29: folders qualified -v31 and higher go.
        for folder in os.listdir(res):
            m = re.search(r"-v(\d+)$", folder)
            if m and int(m.group(1)) >= 31:
                shutil.rmtree(os.path.join(res, folder))
        macros = {}
        files = []
        for dirpath, _, names in os.walk(res):
            for n in names:
                if n.endswith(".xml"):
                    files.append(os.path.join(dirpath, n))
        texts = {f: open(f, encoding="utf-8").read() for f in files}
        for f, s in texts.items():
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s):
                macros[m.group(1)] = m.group(2).strip()
        for f, s in texts.items():
            values = os.path.basename(os.path.dirname(f)).startswith("values")
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
            s = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if not values:
                s = s.replace('"@id/', '"@+id/')
            if s != texts[f]:
                open(f, "w", encoding="utf-8").write(s)


def rclasses(root, full_r, out):
    # type -> name -> value, from aapt's R of the app package, which holds every merged symbol.
    ids = {}
    body = open(full_r, encoding="utf-8").read()
    for cls in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", body, re.S):
        fields = ids.setdefault(cls.group(1), {})
        for f in re.finditer(r"public static final int(?:\[\])? (\w+)\s*=\s*(\{[^}]*\}|[^;]+);", cls.group(2)):
            fields[f.group(1)] = " ".join(f.group(2).split())
    done = set()
    for lib in sorted(os.listdir(root)):
        rtxt = os.path.join(root, lib, "R.txt")
        manifest = os.path.join(root, lib, "AndroidManifest.xml")
        if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.isfile(manifest):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if pkg in done:
            continue
        done.add(pkg)
        classes = {}
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            kind, rtype, name, value = parts
            value = " ".join(value.split())
            value = ids.get(rtype, {}).get(name, value if kind == "int[]" else "0")
            classes.setdefault(rtype, []).append("    public static %s %s = %s;" % (kind, name, value))
        path = os.path.join(out, *pkg.split("."))
        os.makedirs(path, exist_ok=True)
        with open(os.path.join(path, "R.java"), "w", encoding="utf-8") as w:
            w.write("package %s;\n\npublic final class R {\n" % pkg)
            for rtype, lines in classes.items():
                w.write("  public static final class %s {\n%s\n  }\n" % (rtype, "\n".join(lines)))
            w.write("}\n")


if __name__ == "__main__":
    if sys.argv[1] == "rewrite":
        rewrite(sys.argv[2])
    else:
        rclasses(sys.argv[2], sys.argv[3], sys.argv[4])
