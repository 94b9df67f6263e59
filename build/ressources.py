# Rewrites a copy of the libraries' res/ folders (argument: the folder holding <lib>/res) into
# the syntax that Debian's aapt v1 reads: aapt2-only forms are turned into their plain equivalents.
import os, re, sys

racine = sys.argv[1]
fichiers = [os.path.join(d, f) for d, _, fs in os.walk(racine) for f in fs if f.endswith(".xml")]
macro = re.compile(r'<macro name="([^"]+)">(.*?)</macro>', re.S)

# <macro> is a compile-time alias: collect every one, then inline it where it is used.
macros = {}
for f in fichiers:
    if "/values" in f:
        for nom, valeur in macro.findall(open(f, encoding="utf-8").read()):
            macros[nom] = valeur.strip()

def deplier(valeur):
    while valeur.startswith("@macro/"):
        valeur = macros[valeur[len("@macro/"):]]
    return valeur

for f in fichiers:
    texte = open(f, encoding="utf-8").read()
    neuf = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: deplier(m.group(0)), texte)
    if "/values" in f:
        neuf = macro.sub("", neuf)
        neuf = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', neuf)
        neuf = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', neuf)
        neuf = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', neuf)
        neuf = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', neuf)
        neuf = re.sub(r'(<declare-styleable name="ColorStateListItem">.*?)<attr name="android:lStar"\s*/>',
                      r'\1', neuf, flags=re.S)
    else:
        neuf = neuf.replace('"@id/', '"@+id/')
    if neuf != texte:
        open(f, "w", encoding="utf-8").write(neuf)
