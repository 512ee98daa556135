#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1) for a Maven build.
#   tools/aapt-package.sh <basedir> <build-dir>
# Inputs : <basedir>/src/main/AndroidManifest.xml, <basedir>/src/main/res, [<basedir>/src/main/assets],
#          <build-dir>/aar/{main,test}-files/*.aar (copied there by maven-dependency-plugin:copy-dependencies);
#          they are unpacked here to <build-dir>/aar/{main,test}/<groupId>.<artifactId>/
# Outputs: <build-dir>/resources.ap_                  binary resources + compiled manifest (for Robolectric)
#          <build-dir>/R.txt                          symbol table (for checking ids)
#          <build-dir>/generated-sources/aapt/**/R*.java  R classes of every AAR package
#          <build-dir>/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
base=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd)
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
src=$out/src-main   # the sources that are compiled (src/main/java less the pom's exclusions)
gen=$out/generated-sources/aapt
cfg=$out/generated-test-resources/robolectric/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$cfg"

# unpack the AARs copied by maven-dependency-plugin (copy-dependencies) into one folder per AAR
unpack() { # <dir-with-.aar-files> <dest> [<skip-if-present-in>]
  [ -d "$1" ] || return 0
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$n.aar" ] && continue
    if [ ! -d "$2/$n" ] || [ "$a" -nt "$2/$n" ]; then
      rm -rf "$2/$n"; mkdir -p "$2/$n"; if command -v unzip >/dev/null; then unzip -q -o "$a" -d "$2/$n"; else (cd "$2/$n" && jar xf "$a"); fi  # jar: 1 JVM per AAR, slow
      # aapt v1 compatibility (semantics-preserving rewrites of the copies under target/):
      #  - AGP7+ writes <id name="x"/>, aapt v1 only knows <item type="id" name="x"/>
      #  - <attr format=".." name="android:x"/> inside declare-styleable: aapt v1 says "already been defined"
      if [ -d "$2/$n/res" ]; then
        find "$2/$n/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
      fi
      touch "$2/$n"
    fi
  done
}
unpack "$out/aar/main-files" "$out/aar/main"
unpack "$out/aar/test-files" "$out/aar/test" "$out/aar/main-files"

pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }
app_pkg=$(pkg_of "$manifest")

# app res first: for aapt v1 the first -S wins on duplicates; library res are overlays (--auto-add-overlay)
res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
extra=()
for m in $(ls "$out"/aar/main/*/AndroidManifest.xml 2>/dev/null | sort); do
  d=$(dirname "$m")
  has_res=no
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); has_res=yes; fi
  # a library needs an R class if it has resources or references any (non-empty R.txt)
  if [ $has_res = yes ] || [ -s "$d/R.txt" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && [ "$p" != "$app_pkg" ] && extra+=("$p")
  fi
done
# aapt v1 does not see ids that are only created by "@+id/x" in a layout when another file (or an earlier line) refers
# to "@id/x", nor when res/values/public.xml pins them: declare every id used in any layout/menu/xml as <item type="id">
ids=$out/aapt-ids/res/values
rm -rf "$ids"
for ((i=1; i<${#res_args[@]}; i+=2)); do
  find "${res_args[$i]}" -name '*.xml' ! -path '*/values*' -exec grep -ohE '@\+?id/[A-Za-z0-9_.]+' {} + 2>/dev/null || true
done | sed -E 's#@\+?id/##' | python3 "$base/tools/public-xml.py" "$src/${app_pkg//.//}/R.java" "$base/src/main/res" "$ids"
res_args+=(-S "$out/aapt-ids/res")

extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" "${res_args[@]}" "${asset_args[@]}" \
  ${extra_list:+--extra-packages "$extra_list"} \
  -J "$gen" --output-text-symbols "$out" -F "$out/resources.ap_"

# aapt v1 puts a javadoc block on every field (~2.3 MB per R.java, x40 packages): strip comments, javac is ~5x faster
find "$gen" -name R.java -exec perl -0777 -pi -e 's#[ \t]*/\*.*?\*/[ \t]*\n?##gs' {} +

# Hand-written R classes in src/main/java win over generated ones (their numeric ids are pinned by res/values/public.xml):
#  - a hand-written <pkg>/R.java       -> drop the generated R.java of that package
#  - hand-written <pkg>/R$<type>.java  -> split the generated R.java into top-level R$<type>.java classes and
#                                         drop the types that are hand-written (javac: "duplicate class" otherwise)
for r in $(cd "$gen" && find . -name R.java | sed 's|^\./||'); do
  dir=$(dirname "$r")
  if [ -f "$src/$dir/R.java" ]; then rm "$gen/$r"; continue; fi
  if ls "$src/$dir"/'R$'*.java >/dev/null 2>&1; then
    pkg=$(echo "$dir" | tr / .)
    awk -v outdir="$gen/$dir" -v pkg="$pkg" '
      /^    public static final class [a-zA-Z_]+ \{/ { t=$5; f=outdir "/R$" t ".java";
          print "package " pkg ";\n\npublic final class R$" t " {" > f; inner=1; next }
      inner && /^    \}/ { print "}" > f; close(f); inner=0; next }
      inner { sub(/^    /, ""); print > f }' "$gen/$r"
    rm "$gen/$r"
    for h in "$src/$dir"/'R$'*.java; do rm -f "$gen/$dir/$(basename "$h")"; done
  fi
done

# Robolectric (binary resources mode) finds the resources through this file on the test class path
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "aapt: app package $app_pkg, $(echo "$extra_list" | tr : '\n' | grep -c .) library R packages, ${#res_args[@]} res args"
