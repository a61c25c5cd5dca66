#!/usr/bin/env bash
# Build step run by Maven (generate-sources). The AARs that maven-dependency-plugin copied into
# target/aars are unpacked: their classes go to target/classes (androidx.test's monitor to
# target/test-classes), their res is rewritten for Debian's aapt v1 and linked with the app's own
# res into target/resources.ap_, the resource APK that Robolectric loads; each AAR's R class is cut
# from aapt's full R down to the symbols of its R.txt. It also makes the stand-in server's
# certificate (target/standin) and Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aapt-gen" "$t/generated-sources/aar-r"
mkdir -p "$t/aar" "$t/aapt-gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/standin"

for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  out=$t/classes
  [[ $name == monitor-* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"
  done
done

python3 "$base/tools/aar-res.py" rewrite "$t/aar"

res_args=(-S "$base/src/main/res")
for dir in "$t"/aar/*/; do
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
done
asset_args=()
[[ -d $base/src/main/assets ]] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  "${asset_args[@]}" -I "$framework" -J "$t/aapt-gen" -F "$t/resources.ap_"

python3 "$base/tools/aar-res.py" rclasses "$t/aar" "$t/aapt-gen/app/seltedor/ime/R.java" \
  "$t/generated-sources/aar-r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=app.seltedor.ime
EOF

# The stand-in answers for the app's own host names; the JVM trusts it through this store.
if [[ ! -f $t/standin/trust.p12 ]]; then
  keytool -genkeypair -alias standin -keyalg EC -groupname secp256r1 -dname CN=standin \
    -ext SAN=dns:api.groq.com,dns:llm-proxy.example,dns:promo.example,dns:feedback.example \
    -validity 3650 -storetype PKCS12 -keystore "$t/standin/standin.p12" -storepass standin \
    -keypass standin
  keytool -exportcert -alias standin -keystore "$t/standin/standin.p12" -storepass standin \
    -file "$t/standin/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$t/standin/standin.crt" -storetype PKCS12 \
    -keystore "$t/standin/trust.p12" -storepass standin
fi
