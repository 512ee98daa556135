#!/usr/bin/env python3
# Writes values/ids.xml and values/public.xml for aapt v1 from the hand-kept app R.java, so that the resource
# table gives every app resource the numeric id that R.java holds (R.java is the source of truth; aapt's own
# app R.java is not compiled).
#   tools/public-xml.py <R.java> <app res dir> <out values dir>  < ids used in any layout/menu/xml (one a line)
# Only resources that exist in <app res dir> are pinned (aapt rejects a pin of a missing resource); every id of
# R.java is declared, so ids are always pinned.
import glob, os, re, sys
from xml.etree import ElementTree

r_java, res, out = sys.argv[1:4]
entries, kind = [], None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"\bclass (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+);", line)
    if m and kind not in (None, "styleable"):
        entries.append((kind, m.group(1), int(m.group(2), 0) & 0xFFFFFFFF))

present = set()
for f in glob.glob(os.path.join(res, "*", "*")):
    folder = os.path.basename(os.path.dirname(f)).split("-")[0]
    name = os.path.basename(f).split(".")[0]
    if folder != "values":
        present.add((folder, name))
        continue
    for e in ElementTree.parse(f).getroot():
        t = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(e.tag, e.tag)
        if t == "item":
            t = e.get("type")
        if t:
            present.add((t, e.get("name")))

ids = sorted(set(l.strip() for l in sys.stdin if l.strip()) | {n for t, n, _ in entries if t == "id"})
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, "ids.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    f.write("</resources>\n")
with open(os.path.join(out, "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <public type="%s" name="%s" id="0x%08x"/>\n' % e for e in entries if e[0] == "id" or e[:2] in present)
    f.write("</resources>\n")
