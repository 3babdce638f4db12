"""Merges the libraries' manifests into the app's, as Android's build does (aapt2 links the result
into the resources apk that Robolectric reads):
each <application> child of a library (services, providers, receivers, activities, meta-data)
is added to the app's, and one declared twice under the same name gets the other's children
(Firebase's ComponentDiscoveryService lists each library's components that way).
Usage: merge_manifest.py APP_MANIFEST OUT LIBRARY_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])

app_tree = ET.parse(sys.argv[1])
app = app_tree.getroot()
package = app.get('package')
application = app.find('application')
named = {(e.tag, e.get(A + 'name')): e for e in application}
for path in sys.argv[3:]:
    text = open(path, encoding='utf-8').read().replace('${applicationId}', package)
    lib = ET.fromstring(text)
    for perm in lib.findall('uses-permission'):
        if not any(p.get(A + 'name') == perm.get(A + 'name') for p in app.findall('uses-permission')):
            app.insert(0, perm)
    lib_app = lib.find('application')
    if lib_app is None:
        continue
    for element in lib_app:
        key = (element.tag, element.get(A + 'name'))
        if key in named:
            have = {(c.tag, c.get(A + 'name')) for c in named[key]}
            named[key].extend(c for c in element if (c.tag, c.get(A + 'name')) not in have)
        else:
            named[key] = element
            application.append(element)
# The merger's own instructions (tools:...) are not part of the merged manifest.
for element in app.iter():
    for name in [n for n in element.attrib if n.startswith('{http://schemas.android.com/tools}')]:
        del element.attrib[name]
app_tree.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
