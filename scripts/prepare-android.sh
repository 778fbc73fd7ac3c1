#!/usr/bin/env bash
# Build step run by Maven at `initialize` (pom.xml, exec-maven-plugin), from the project root:
#  1. installs the npm packages whose Android sources the build compiles (Expo);
#  2. unpacks the classes of every AAR that Maven resolved (target/aars/main, target/aars/test)
#     into target/classes or target/test-classes, and their res/ for aapt;
#  3. packages the app's res with the AARs' res through Debian's aapt, generating R for the app and
#     for each library (one set of ids) and the resources apk that Robolectric reads;
#  4. writes the Gradle-generated classes the sources expect (expo.modules.BuildConfig).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  npm ci --ignore-scripts --no-audit --no-fund
fi

# Classes of each AAR; its res/ and package name are kept for aapt (main AARs only).
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
unpack() { # aar, classes folder
  local aar=$1 out=$2 dir=$target/aar/$(basename "$1" .aar)
  [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  touch "$dir/.done"
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Res of the main AARs, made readable for Debian's aapt. The in-tree camera kit's R is made too.
res_args=() packages=(com.belrorix.camerakit)
for aar in "$target"/aars/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=("$pkg")
  [ -d "$dir/res" ] || continue
  if [ ! -f "$dir/.res-done" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    # API 31+ variants of a resource that also exists for a lower API are dropped; resources
    # that exist only in API 31+ folders stay.
    for folder in "$dir"/res/*-v3[1-9]; do
      [ -d "$folder" ] || continue
      case "$(basename "$folder")" in values*) rm -rf "$folder"; continue ;; esac
      type=$(basename "$folder" | cut -d- -f1)
      for file in "$folder"/*; do
        name=$(basename "$file")
        for lower in "$dir"/res/"$type" "$dir"/res/"$type"-*; do
          case "$lower" in *-v3[1-9]) continue ;; esac
          if [ -f "$lower/$name" ]; then rm -f "$file"; break; fi
        done
      done
    done
    touch "$dir/.res-done"
  fi
  res_args+=(-S "$dir/res")
done

mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.melritor\.Padlet$' | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" -I "$framework" \
  -F "$target/resources.ap_"

# Robolectric's binary resource mode reads the app's manifest and resources apk from this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.melritor.Padlet
EOF

# expo.modules.BuildConfig, which Gradle generates for Expo's module.
mkdir -p "$gen/expo/modules"
cat > "$gen/expo/modules/BuildConfig.java" <<'EOF'
package expo.modules;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
EOF
