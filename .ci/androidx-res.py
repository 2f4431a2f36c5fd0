#!/usr/bin/env python3
# Lets Debian's aapt take the AndroidX AARs' resources together with support library 25.3.1's (pom.xml, antrun).
#   androidx-res.py prep DIR      DIR holds one unpacked res/ per AAR (target/aar-res/<aar>/res). In the androidx ones:
#     - <id name="x"/> becomes <item type="id" name="x"/> (this aapt knows no <id> tag);
#     - an attr that a support-library AAR already defines (with a format or values) keeps only that definition:
#       androidx's top-level one is dropped, inside a declare-styleable it becomes a plain <attr name="x"/>;
#     - a layout that a support-library AAR also has (same name, but naming android.support classes) is kept as
#       <name>_androidx, and androidx's own references to it follow; the list goes to DIR/androidx-layouts.txt.
#   androidx-res.py fix-r DIR RDIR  in the R.java of each androidx package under RDIR, such a layout's field takes the
#     id of <name>_androidx, so that androidx code inflates its own layouts.
import os, re, sys
import xml.etree.ElementTree as ET

SUFFIX = '_androidx'


def res_dirs(root, androidx):
    for n in sorted(os.listdir(root)):
        d = os.path.join(root, n, 'res')
        if os.path.isdir(d) and n.startswith('androidx.') == androidx:
            yield d


def files(res, prefix):
    for sub in sorted(os.listdir(res)):
        if sub == prefix or sub.startswith(prefix + '-'):
            for f in sorted(os.listdir(os.path.join(res, sub))):
                yield os.path.join(res, sub, f)


def has_definition(attr):
    return attr.get('format') is not None or len(attr) > 0


def parse(path):
    for prefix, uri in (e[1] for e in ET.iterparse(path, events=('start-ns',))):
        if not re.match(r'ns\d+$', prefix):
            ET.register_namespace(prefix, uri)
    return ET.parse(path)


def prep(root):
    defined, layouts = set(), set()
    for res in res_dirs(root, False):
        for f in files(res, 'values'):
            for attr in parse(f).getroot().iter('attr'):
                if has_definition(attr):
                    defined.add(attr.get('name'))
        layouts.update(os.path.splitext(os.path.basename(f))[0] for f in files(res, 'layout'))
    renamed = set()
    for res in res_dirs(root, True):
        renamed.update(os.path.splitext(os.path.basename(f))[0] for f in files(res, 'layout')
                       if os.path.splitext(os.path.basename(f))[0] in layouts)
    for res in res_dirs(root, True):
        for f in files(res, 'values'):
            tree = parse(f)
            top = tree.getroot()
            changed = False
            for el in list(top):
                if el.tag == 'id':
                    el.tag = 'item'
                    el.set('type', 'id')
                    changed = True
                elif el.tag == 'attr' and el.get('name') in defined:
                    top.remove(el)
                    changed = True
                elif el.tag == 'declare-styleable':
                    for attr in el.findall('attr'):
                        if attr.get('name') in defined and has_definition(attr):
                            for child in list(attr):
                                attr.remove(child)
                            attr.attrib = {'name': attr.get('name')}
                            attr.text = None
                            changed = True
            if changed:
                tree.write(f, encoding='utf-8', xml_declaration=True)
        for sub in sorted(os.listdir(res)):
            for name in sorted(os.listdir(os.path.join(res, sub))):
                f = os.path.join(res, sub, name)
                if not name.endswith('.xml'):
                    continue
                with open(f, encoding='utf-8') as fh:
                    text = fh.read()
                new = re.sub(r'@layout/([a-z0-9_]+)',
                             lambda m: m.group(0) + SUFFIX if m.group(1) in renamed else m.group(0), text)
                if new != text:
                    with open(f, 'w', encoding='utf-8') as fh:
                        fh.write(new)
                base = os.path.splitext(name)[0]
                if (sub == 'layout' or sub.startswith('layout-')) and base in renamed:
                    os.rename(f, os.path.join(res, sub, base + SUFFIX + '.xml'))
    with open(os.path.join(root, 'androidx-layouts.txt'), 'w') as fh:
        fh.write(''.join(n + '\n' for n in sorted(renamed)))


def fix_r(root, rdir):
    with open(os.path.join(root, 'androidx-layouts.txt')) as fh:
        renamed = fh.read().split()
    base = os.path.join(rdir, 'androidx')
    for d, _, names in os.walk(base):
        if 'R.java' not in names:
            continue
        path = os.path.join(d, 'R.java')
        with open(path, encoding='utf-8') as fh:
            text = fh.read()
        layout = re.search(r'public static final class layout \{(.*?)\n    \}', text, re.S)
        if not layout:
            continue
        body = layout.group(1)
        ids = dict(re.findall(r'public static final int (\w+)=(0x[0-9a-f]+);', body))
        for name in renamed:
            if name in ids and name + SUFFIX in ids:
                body = body.replace('int %s=%s;' % (name, ids[name]), 'int %s=%s;' % (name, ids[name + SUFFIX]))
        text = text[:layout.start(1)] + body + text[layout.end(1):]
        with open(path, 'w', encoding='utf-8') as fh:
            fh.write(text)


if __name__ == '__main__':
    if sys.argv[1] == 'prep':
        prep(sys.argv[2])
    else:
        fix_r(sys.argv[2], sys.argv[3])
