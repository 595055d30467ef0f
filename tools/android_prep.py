#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run by the build (see pom.xml).

Usage: android_prep.py <project dir> <generated dir> <framework-res.apk>

1. Unpacks each AAR's classes.jar and libs/*.jar onto the class path (main AARs into
   target/classes, test-only ones into target/test-classes).
2. Writes one values file with the libraries' plain resources (strings, plurals, arrays, ids,
   literal dimens, colours, integers, bools, framework-only styles) and a public.xml that gives
   the app's resources exactly the ids in R.java.
3. Merges the app manifest with the AARs' permissions and application components.
4. Links the resources with aapt into resources.ap_, then writes one R.java per library package
   with the ids aapt gave, and Robolectric's test_config.properties.
"""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
APP = 'com.dalvitro.evorag'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def aars(folder):
    if not os.path.isdir(folder):
        return []
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith('.aar'))


def unpack_classes(aar, dest, stamps):
    # The stamp lives beside the classes, so a removed class folder is filled again.
    stamp = os.path.join(dest, '.%s.unpacked' % os.path.basename(aar))
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    os.makedirs(dest, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                tmp = os.path.join(stamps, 'inner.jar')
                with open(tmp, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/') or entry.upper().endswith(('.SF', '.RSA', '.DSA')):
                            continue
                        jar.extract(entry, dest)
    open(stamp, 'w').close()


def is_literal(text):
    return text is not None and not text.strip().startswith(('@', '?'))


def framework_style(style):
    parent = style.get('parent')
    if parent is None:
        if '.' in style.get('name'):
            return False
    elif not parent.startswith(('android:', '@android:')):
        return False
    for item in style:
        value = (item.text or '').strip()
        if not item.get('name', '').startswith('android:'):
            return False
        if value.startswith(('@', '?')) and not value.startswith(('@android:', '?android:', '@null')):
            return False
    return True


def library_values(aar_list):
    """The AARs' plain values and ids, as one values file's children, and each AAR's package and R.txt."""
    seen, out, libs = set(), [], []
    for aar in aar_list:
        with zipfile.ZipFile(aar) as z:
            names = set(z.namelist())
            package = ET.fromstring(z.read('AndroidManifest.xml')).get('package')
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            libs.append((package, rtxt))
            for line in rtxt.splitlines():
                parts = line.split()
                if len(parts) >= 3 and parts[0] == 'int' and parts[1] == 'id' and ('id', parts[2]) not in seen:
                    seen.add(('id', parts[2]))
                    out.append(ET.Element('item', {'type': 'id', 'name': parts[2]}))
            if 'res/values/values.xml' not in names:
                continue
            root = ET.fromstring(z.read('res/values/values.xml'))
        for el in root:
            tag, name = el.tag, el.get('name')
            key = (tag, name)
            if name is None or key in seen:
                continue
            text = el.text
            keep = False
            if tag == 'string':
                keep = is_literal(text) or len(el) > 0
                if keep and text and len(re.findall(r'%(?!\d+\$)[sdfx]', text)) > 1:
                    el.set('formatted', 'false')
            elif tag == 'plurals':
                keep = all(is_literal(i.text) for i in el)
            elif tag in ('string-array', 'integer-array', 'array'):
                keep = all(is_literal(i.text) for i in el)
            elif tag == 'dimen':
                keep = text is not None and re.fullmatch(r'-?[\d.]+(dp|dip|sp|px|pt|in|mm)', text.strip()) is not None
            elif tag == 'color':
                keep = text is not None and re.fullmatch(r'#[0-9a-fA-F]{3,8}', text.strip()) is not None
            elif tag == 'integer':
                keep = text is not None and re.fullmatch(r'-?\d+', text.strip()) is not None
            elif tag == 'bool':
                keep = text is not None and text.strip() in ('true', 'false')
            elif tag == 'style':
                keep = framework_style(el)
            if keep:
                seen.add(key)
                out.append(el)
    return out, libs


def public_xml(r_java):
    """public.xml entries giving each resource in R.java its id there."""
    source = open(r_java, encoding='utf-8').read()
    root = ET.Element('resources')
    for block in re.finditer(r'static final class (\w+) \{(.*?)\n  \}', source, re.S):
        kind = block.group(1)
        for name, value in re.findall(r'int (\w+)=(0x[0-9a-fA-F]+);', block.group(2)):
            if kind == 'style':
                name = name.replace('_', '.')
            ET.SubElement(root, 'public', {'type': kind, 'name': name, 'id': value})
    return root


def strip_tools(el):
    for key in [k for k in el.attrib if k.startswith('{%s}' % TOOLS)]:
        del el.attrib[key]
    for child in list(el):
        if child.get('{%s}node' % TOOLS) == 'remove':
            el.remove(child)
        else:
            strip_tools(child)


def merged_manifest(app_manifest, aar_list):
    root = ET.parse(app_manifest).getroot()
    app = root.find('application')
    names = lambda parent: {(c.tag, c.get('{%s}name' % ANDROID)): c for c in parent}
    for aar in aar_list:
        with zipfile.ZipFile(aar) as z:
            text = z.read('AndroidManifest.xml').decode().replace('${applicationId}', APP)
        lib = ET.fromstring(text)
        top = names(root)
        for child in lib:
            if child.tag in ('uses-permission', 'permission') and (child.tag, child.get('{%s}name' % ANDROID)) not in top:
                root.insert(0, child)
        lib_app = lib.find('application')
        if lib_app is None:
            continue
        for child in lib_app:
            have = names(app).get((child.tag, child.get('{%s}name' % ANDROID)))
            if have is None:
                app.append(child)
            else:
                known = names(have)
                for sub in child:
                    if (sub.tag, sub.get('{%s}name' % ANDROID)) not in known:
                        have.append(sub)
    strip_tools(root)
    return root


def drop_attribute(root, attr):
    for el in root.iter():
        el.attrib.pop('{%s}%s' % (ANDROID, attr), None)


def link(gen, manifest_root, res_dirs, framework):
    manifest = os.path.join(gen, 'AndroidManifest.xml')
    apk = os.path.join(gen, 'resources.ap_')
    symbols = os.path.join(gen, 'symbols')
    os.makedirs(symbols, exist_ok=True)
    for _ in range(20):
        ET.ElementTree(manifest_root).write(manifest, encoding='utf-8', xml_declaration=True)
        cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest]
        for d in res_dirs:
            cmd += ['-S', d]
        cmd += ['-I', framework, '-F', apk, '-J', symbols, '--output-text-symbols', symbols]
        run = subprocess.run(cmd, capture_output=True, text=True)
        if run.returncode == 0:
            return manifest, apk, os.path.join(symbols, 'R.txt')
        # Attributes newer than the framework aapt links against are dropped from library entries.
        unknown = re.findall(r"No resource identifier found for attribute '(\w+)' in package 'android'", run.stderr)
        if not unknown:
            sys.exit('aapt failed:\n' + run.stderr)
        for attr in set(unknown):
            drop_attribute(manifest_root, attr)
    sys.exit('aapt failed: too many unknown attributes')


def library_r(gen, libs, symbols_txt):
    given = {}
    for line in open(symbols_txt, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4 and parts[0] == 'int':
            given[(parts[1], parts[2])] = parts[3].strip()
    by_package = {}
    for package, rtxt in libs:
        if package and package != APP:
            by_package.setdefault(package, {}).update(
                {tuple(l.split(None, 3)[1:3]): l.split(None, 3) for l in rtxt.splitlines() if len(l.split(None, 3)) == 4})
    out_root = os.path.join(gen, 'r')
    for package, entries in by_package.items():
        classes = {}
        for (kind, name), (jtype, _, _, value) in sorted(entries.items()):
            if jtype == 'int':
                value = given.get((kind, name), value)
                decl = 'public static int %s=%s;' % (name, value)
            else:
                decl = 'public static int[] %s=%s;' % (name, value)
            classes.setdefault(kind, []).append(decl)
        folder = os.path.join(out_root, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for kind, decls in classes.items():
                f.write('  public static final class %s {\n' % kind)
                f.writelines('    %s\n' % d for d in decls)
                f.write('  }\n')
            f.write('}\n')


def main():
    project, gen, framework = sys.argv[1:4]
    target = os.path.join(project, 'target')
    stamps = os.path.join(gen, 'stamps')
    os.makedirs(stamps, exist_ok=True)
    main_aars, test_aars = aars(os.path.join(gen, 'aars', 'main')), aars(os.path.join(gen, 'aars', 'test'))
    for aar in main_aars:
        unpack_classes(aar, os.path.join(target, 'classes'), stamps)
    for aar in test_aars:
        unpack_classes(aar, os.path.join(target, 'test-classes'), stamps)

    values, libs = library_values(main_aars + test_aars)
    lib_res = os.path.join(gen, 'res-lib', 'values')
    os.makedirs(lib_res, exist_ok=True)
    resources = ET.Element('resources')
    resources.extend(values)
    ET.ElementTree(resources).write(os.path.join(lib_res, 'values.xml'), encoding='utf-8', xml_declaration=True)
    public_res = os.path.join(gen, 'res-public', 'values')
    os.makedirs(public_res, exist_ok=True)
    ET.ElementTree(public_xml(os.path.join(project, 'src/main/java', *APP.split('.'), 'R.java'))).write(
        os.path.join(public_res, 'public.xml'), encoding='utf-8', xml_declaration=True)

    manifest_root = merged_manifest(os.path.join(project, 'src/main/AndroidManifest.xml'), main_aars + test_aars)
    res_dirs = [os.path.join(project, 'src/main/res'), os.path.dirname(public_res), os.path.dirname(lib_res)]
    manifest, apk, symbols = link(gen, manifest_root, res_dirs, framework)
    library_r(gen, libs, symbols)

    config = os.path.join(gen, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (manifest, apk, APP))


if __name__ == '__main__':
    main()
