#!/usr/bin/env bash
# Android's part of the build, which Maven has no plugin for here: puts the classes of the AARs on the
# class path, packages the resources with Debian's aapt, writes Robolectric's test_config.properties
# and the stand-in server's self-signed certificate. Run by the pom in generate-sources.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/aar $T/classes $T/test-classes/com/android/tools
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt

unpack() { # aar, folder the classes go to
  local n; n=$(basename "$1" .aar)
  if [ ! -d "$T/aar/$n" ]; then
    mkdir -p "$T/aar/$n"
    unzip -q -o "$1" -d "$T/aar/$n"
    # aapt v1 reads neither the <id name=""/> shorthand nor android:lStar (API 31).
    find "$T/aar/$n" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  if [ -f "$T/aar/$n/classes.jar" ]; then (cd "$2" && unzip -q -o "$OLDPWD/$T/aar/$n/classes.jar"); fi
}

res=() pkgs=()
for a in $T/aars/main/*.aar; do
  unpack "$a" $T/classes
  n=$(basename "$a" .aar)
  if [ -d "$T/aar/$n/res" ]; then res+=(-S "$T/aar/$n/res"); fi
  if [ -s "$T/aar/$n/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$n/AndroidManifest.xml" | head -1)"); fi
done
for a in $T/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# aapt knows the attributes of API 29 only: it gets the manifest without the newer ones.
sed -e 's/ android:localeConfig="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" -I $FW \
  -F $T/resources.ap_ -J $T/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The app's R is the committed src/main/java/app/evravik/R.java; res/values/public.xml pins its ids in
# the table. Check that aapt agrees, then drop aapt's copy.
gen=$T/generated-sources/aapt/app/evravik/R.java
python3 - src/main/java/app/evravik/R.java "$gen" <<'PY'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 16)
    return out
want, got = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{k}.{n}: R.java {v:#x}, aapt {got.get((k, n), 0):#x}" for (k, n), v in want.items() if got.get((k, n)) != v]
if bad: sys.exit("resource ids differ from R.java:\n" + "\n".join(bad))
PY
rm "$gen"
# androidx.core's bytecode links ColorStateListItem_android_lStar, which aapt v1 cannot make.
for f in $(grep -rl 'ColorStateListItem_lStar = ' $T/generated-sources/aapt); do
  sed -i 's|public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n    public static final int ColorStateListItem_android_lStar = \1;|' "$f"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.evravik
P

[ -f $T/server.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/server.p12 -storetype PKCS12 \
  -storepass changeit -keypass changeit >/dev/null 2>&1
