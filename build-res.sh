#!/usr/bin/env bash
# Links the app's and the libraries' resources with aapt2 into target/resources.ap_, pinning the app's ids to
# R.java (--stable-ids), unzips each AAR's classes.jar into target/classes and compiles a slim R class for
# each library package from its R.txt with the linked ids. R.java itself is the app's R.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP=ru.rallerel.gelios.gogpsme
rm -rf $T/aar $T/lib-r $T/app-res.zip
mkdir -p $T/aar $T/lib-r $T/classes

# Stable ids from R.java ("public static int name = 2130771992;" under "class type"); a style's dots are
# underscores there (AppTheme_Pink is AppTheme.Pink), for names that start with a capital.
awk -v app=$APP '
  /public static final class [a-z]+ / { type = $5 }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "style" && name ~ /^[A-Z]/) gsub(/_/, ".", name)
    printf "%s:%s/%s = 0x%08x\n", app, type, name, id }
' src/main/java/ru/rallerel/gelios/gogpsme/R.java > $T/stable-ids.txt

links=()
pkgs=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$T/aar/$n
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1; done; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    links+=(-R "$d/res.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg:$d/R.txt")
  fi
done

# The osmbonuspack stand-in's resources (stubs/res) and the app's own, app last.
if [ -d stubs/res ]; then
  aapt2 compile --dir stubs/res -o $T/stubs-res.zip
  links+=(-R $T/stubs-res.zip)
  find stubs/res -type f | sed -n 's|stubs/res/\([a-z]*\)[^/]*/\([^.]*\)\..*|int \1 \2 0x0|p' > $T/stubs-R.txt
  pkgs+=("org.osmdroid.bonuspack:$T/stubs-R.txt")
fi
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o $T/app-res.zip
  links+=(-R $T/app-res.zip)
fi
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --stable-ids $T/stable-ids.txt --auto-add-overlay "${links[@]}" --output-text-symbols $T/R.txt

# Slim library R classes: each library's own symbols with the linked values.
python3 - $T/R.txt $T/lib-r "${pkgs[@]}" <<'EOF'
import os, re, sys
linked, out = {}, sys.argv[2]
for line in open(sys.argv[1]):
    p = line.rstrip('\n').split(' ', 3)
    if len(p) == 4: linked[(p[1], p[2])] = (p[0], p[3])
missing = 0
for spec in sys.argv[3:]:
    pkg, rtxt = spec.split(':', 1)
    types = {}
    for line in open(rtxt):
        p = line.rstrip('\n').split(' ', 3)
        if len(p) < 3: continue
        kind, typ, name = p[0], p[1], p[2]
        v = linked.get((typ, name))
        if v is None:
            missing += 1
            v = (kind, '{}' if kind == 'int[]' else '0')
        types.setdefault(typ, {})[name] = v
    d = os.path.join(out, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('package %s;\npublic final class R {\n' % pkg)
        for typ, fields in sorted(types.items()):
            f.write('  public static final class %s {\n' % typ)
            for name, (kind, val) in sorted(fields.items()):
                f.write('    public static final %s %s = %s;\n' % (kind, name, val))
            f.write('  }\n')
        f.write('}\n')
if missing: print('build-res: %d library symbols not in the linked table (written as 0 / {})' % missing)
EOF
javac --release 17 -nowarn -d $T/classes $(find $T/lib-r -name R.java)
