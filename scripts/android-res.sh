#!/usr/bin/env bash
# Unpacks the support-library AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class paths and runs Debian's aapt over the app's and the
# libraries' resources: R sources for every package and the resource apk Robolectric loads.
set -euo pipefail
base=$1; target=$2
aars=$target/aars; unpacked=$target/aar
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)   # keeps the groupId: runtime-1.1.1 comes from two groups
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  case $(basename "$aar") in
    androidx.test*) dest=$target/test-classes ;;   # Robolectric's own AARs
    *) dest=$target/classes ;;
  esac
  # exit 11: a jar that holds nothing but META-INF (support-v4 is only a bundle of others)
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
done
res_args=(); packages=()
for dir in "$unpacked"/*/; do
  case $(basename "$dir") in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones
PROPS
