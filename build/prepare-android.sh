#!/bin/bash
# Unpacks the Android archives (AARs) that Maven copied to target/aars: their classes go to
# target/classes, and their resources are linked with the app's by Debian's aapt, which writes
# the R classes (the app's R packages and each archive's) and the resource package that
# Robolectric reads (target/android/resources.ap_). Debian's aidl writes the Java of the app's
# binder interfaces (src/main/aidl) to target/generated-sources/aidl.
# Arguments: the build directory, then the framework-res.apk to link against.
set -e
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
gen=$target/generated-sources/r
aidl_gen=$target/generated-sources/aidl
rm -rf "$work" "$gen" "$aidl_gen"
mkdir -p "$work" "$gen" "$aidl_gen" "$target/classes" "$target/android"

res_args=()
packages=(com.bridato.syncdrive.android.launcher com.bridato.syncdrive.android.model
          com.minonia.common.components.android.uiwidgets com.minonia.mct.sdk
          com.minonia.syncdrive.android.nab.vox)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$work/$name"
  if [ -f "$work/$name/classes.jar" ]; then
    # exit code 11: the archive has no META-INF entries to leave out
    unzip -q -o "$work/$name/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
    res_args+=(-S "$work/$name/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)")
done

assets=()
if [ -d "$base/src/main/assets" ]; then
  assets=(-A "$base/src/main/assets")
fi
aapt package -f -m --auto-add-overlay \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework_res" -F "$target/android/resources.ap_"

find "$base/src/main/aidl" -name '*.aidl' -print0 \
  | xargs -0 -n1 aidl --lang=java -I"$base/src/main/aidl" -o"$aidl_gen"
