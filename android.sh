#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs copied to target/aar* on the class path,
# makes R and the resources apk with aapt for Robolectric, and makes the stand-ins' TLS key.
set -eu
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res) packages=
unpack() { # $1: the AAR, $2: where its classes go
  local d=${1%.aar}
  rm -rf "$d" && unzip -qo "$1" -d "$d" && unzip -qo "$d/classes.jar" -d "$2"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
}
for a in "$t"/aar/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar-test/*.aar; do unpack "$a" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=app.bdgold.max.vpn
END
rm -f "$t/stubs.jks"
keytool -genkeypair -keystore "$t/stubs.jks" -storetype JKS -storepass changeit -keypass changeit -alias stubs -keyalg RSA \
  -dname CN=localhost -ext SAN=dns:localhost,dns:pastebin.com,ip:127.0.0.1 -validity 30 </dev/null 2>/dev/null
