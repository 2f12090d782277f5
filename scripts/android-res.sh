#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the AARs.
#  1. unpacks every AAR; puts classes.jar (+ libs/*.jar) contents into target/classes (main scope AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor) so javac and surefire see them;
#  2. links app res + all AAR res with Debian's aapt against framework-res.apk (API 29) plus a small
#     "android" attr supplement (API 30-35 attrs, android-stubs/framework-attrs) -> resources.ap_ + R.java;
#  3. writes R.java for each library package that has resources (its R.txt symbols, app-final values);
#  4. writes com/android/tools/test_config.properties so Robolectric (binary mode) loads resources.ap_.
set -euo pipefail
BASE=$(cd "${1:?usage: android-res.sh <basedir>}" && pwd)
APP_PKG=${APP_PKG:-com.zalvadex.Goalify}
T=$BASE/target
W=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
bash "$BASE/scripts/install-build-deps.sh"     # no-op when aapt, framework-res and unzip are there

rm -rf "$W"; mkdir -p "$W/aar" "$W/res" "$W/gen" "$W/stub" "$T/classes" "$T/test-classes/com/android/tools"

# ---- 1. unpack AARs -------------------------------------------------------------------------
declare -A IS_MAIN=()
for f in "$T"/aar-files/main/*.aar; do IS_MAIN[$(basename "$f")]=1; done
LIBRES=()          # -S args, in file order
LIBPKG=()          # "dir|package" for AARs with an R.txt
for f in "$T"/aar-files/all/*.aar; do
  n=$(basename "$f" .aar); d=$W/aar/$n
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -n "${IS_MAIN[$n.aar]:-}" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 11 = an -x pattern matched nothing
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 'META-INF/versions/*' \
      || [ $? -eq 11 ]
  done
  [ -n "${IS_MAIN[$n.aar]:-}" ] || continue          # test-only AARs: classes only
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/res/$n"
    LIBRES+=(-S "$W/res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    LIBPKG+=("$d|$pkg")
  fi
done
# aapt (v1) does not know the aapt2 shorthand <id name="x"/>
find "$W/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# ---- 2. aapt -------------------------------------------------------------------------------
aapt package -f -x -M "$BASE/android-stubs/framework-attrs/AndroidManifest.xml" \
  -S "$BASE/android-stubs/framework-attrs/res" -F "$W/stub/android-attrs-30-35.apk"

MANIFEST=$BASE/src/main/AndroidManifest.xml
APPRES=(); [ -d "$BASE/src/main/res" ] && APPRES=(-S "$BASE/src/main/res")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${APPRES[@]}" "${LIBRES[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$W/stub/android-attrs-30-35.apk" \
  -J "$W/gen" --output-text-symbols "$W" -F "$W/resources.ap_" 2>"$W/aapt.log" \
  || { grep -v -e 'nothing matches overlay' -e '^ResourceType W' -e 'Package not found for resource' "$W/aapt.log" >&2; exit 1; }

# ---- 3. library R classes (symbols from each AAR's R.txt, values from the app's R.txt) ------
for e in "${LIBPKG[@]}"; do
  d=${e%%|*}; pkg=${e#*|}
  [ "$pkg" = "$APP_PKG" ] && continue
  out=$W/gen/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR==NR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); val[k]=v; arr[k]=($1=="int[]"); next }
    { k=$2" "$3; if (!(k in val)) { miss++; next }; t[$2]=1; lines[$2]=lines[$2] "    public static " (arr[k]?"final int[] ":"final int ") $3 " = " val[k] ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
          for (ty in t) printf "  public static final class %s {\n%s  }\n", ty, lines[ty]
          print "}"; if (miss) printf "%s: %d R.txt symbols not in app R.txt\n", pkg, miss > "/dev/stderr" }
  ' "$W/R.txt" "$d/R.txt" > "$out"
done

# ---- 4. Robolectric config -----------------------------------------------------------------
mkdir -p "$W/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $(ls "$T"/aar-files/all/*.aar | wc -l) AARs, ${#LIBPKG[@]} library R classes, $W/resources.ap_"
