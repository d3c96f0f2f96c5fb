#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar/{main,test}/. Does what Maven cannot:
#   1. puts the AARs' classes on Maven's class paths (target/classes, target/test-classes),
#   2. compiles and links all resources with aapt2 into target/android/resources.ap_,
#      giving the app's resources the ids fixed in the hand-written R.java,
#   3. generates the libraries' R classes (target/generated-sources/r),
#   4. points Robolectric at the manifest and the linked resources (test_config.properties).
set -euo pipefail

android_all=$1   # org.robolectric:android-all jar (the compile-time android.jar), for android.R.attr ids
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
pkg=com.prideno.vpnlite
rjava=$base/src/main/java/${pkg//.//}/R.java
framework=/usr/share/android-framework-res/framework-res.apk   # API 29, from Debian's android-framework-res
out=$target/android
gen=$target/generated-sources/r

rm -rf "$out" "$gen"
mkdir -p "$out/flat" "$out/android-stub/res/values" "$gen" "$target/classes" "$target/test-classes"

# 1. Unpack each AAR; its classes (classes.jar, libs/*.jar) go to Maven's output directories.
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
done

# 2a. framework-res.apk is API 29; androidx.core uses android:attr/lStar (API 31), and manifests may
#     use newer attributes too. Link also against a stub package "android" that declares every
#     android.R.attr newer than API 29 (id > 0x01010606) with its real id, read from android-all.
{
  echo '<resources>'
  javap -cp "$android_all" -constants 'android.R$attr' | awk '/static final int/ { id = $7 + 0
    if (id > 16844294) printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, id }'
  echo '</resources>'
} > "$out/android-stub/res/values/attrs.xml"
echo '<manifest package="android" />' > "$out/android-stub/AndroidManifest.xml"
aapt2 compile --dir "$out/android-stub/res" -o "$out/android-stub/res.zip"
aapt2 link -o "$out/android-stub.apk" --manifest "$out/android-stub/AndroidManifest.xml" "$out/android-stub/res.zip"

# 2b. Compile each library's res/ and the app's res/.
overlays=()
packages=()
for dir in "$target"/aar/*/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
    overlays+=(-R "$out/flat/$name.zip")
  fi
  # A library whose R.txt lists symbols has code that reads its own R class.
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"

# 2c. The app's resource ids as the hand-written R.java fixes them ("type name 0x7f......"),
#     turned into aapt2 stable ids.
sed -n -e 's/.*static final class \([a-z]*\).*/class \1/p' \
  -e 's/.*static.* int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1 \2/p' "$rjava" |
  awk '$1 == "class" { type = $2; next } { print type, $1, $2 }' > "$out/app-ids.txt"
awk -v pkg="$pkg" '{ print pkg ":" $1 "/" $2 " = " $3 }' "$out/app-ids.txt" > "$out/stable-ids.txt"

# 2d. Link: library resources first, the app's last (later overlays win). aapt2 10 cannot compile
#     foregroundServiceType="specialUse" (API 34): it links a copy without it; the manifest keeps it.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt2 link -o "$out/resources.ap_" \
  -I "$framework" -I "$out/android-stub.apk" \
  --manifest "$out/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" "${assets[@]}" \
  --stable-ids "$out/stable-ids.txt" \
  --java "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$out/R.txt"

# 3. The app keeps its hand-written R.java: drop the one aapt2 generated for it, then check that
#    every id in the hand-written file is the id the resource table really has.
rm "$gen/${pkg//.//}/R.java"
while read -r type name id; do
  grep -qx "int $type $name $id" "$out/R.txt" || { echo "R.java disagrees with resources:" \
    "$type/$name $id (resource missing, or named with '.' where R.java has '_')" >&2; exit 1; }
done < "$out/app-ids.txt"

# 4. Robolectric (binary resources mode) reads this from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
