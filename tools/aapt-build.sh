#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#  in : target/aar/main/*.aar  (compile+runtime AARs, copied by maven-dependency-plugin)
#       target/aar/all/*.aar   (the same plus test-scoped AARs, e.g. androidx.test:monitor)
#  out: AAR classes (classes.jar + libs/*.jar) unzipped into target/classes (test AARs: target/test-classes)
#       target/generated-sources/r/**/R.java (app R from aapt; one R per AAR package from its R.txt)
#       target/app-resources.apk (resources.arsc + compiled XML + manifest, for Robolectric)
# usage: aapt-build.sh BASEDIR APP_PACKAGE [BUILD_DIR]
set -euo pipefail
base=$1; pkg=$2
tools=$base/tools; t=${3:-$base/target}; work=$t/aar
fw=/usr/share/android-framework-res/framework-res.apk
for c in aapt unzip perl; do command -v $c >/dev/null || { echo "aapt-build: $c missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "aapt-build: $fw missing (apt-get install android-framework-res)" >&2; exit 1; }

# the copies are consumed here: drop them afterwards so that a version change leaves no stale AAR behind
trap 'rm -rf "$work/main" "$work/all"' EXIT
# built-sources: the pom copies src/main/java less its excludes there after this step; start it afresh
rm -rf "$work/x" "$t/generated-sources/r" "$t/built-sources"
mkdir -p "$work/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

res_args=(); declare -A rtxt=()                  # package -> its AARs' R.txt files
for aar in "$work"/all/*.aar; do
  name=$(basename "$aar" .aar); d=$work/x/$name
  unzip -q -o "$aar" -d "$d"
  if [ -f "$work/main/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/module-info.class"                # would turn the output folder into a Java module
  [ "$dest" = "$t/classes" ] || continue        # test AARs carry no resources we link
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ]; then rtxt[$p]="${rtxt[$p]:-} $d/R.txt"; fi   # no symbols: its code uses no R
done

perl "$tools/fix-aar-res.pl" "$work"/x/*/res

# "android" package with the public IDs newer than API 29; it must come before framework-res.apk
aapt package -f -x -M "$tools/framework-shim/AndroidManifest.xml" -S "$tools/framework-shim/res" -F "$work/framework-shim.apk"

assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
# aapt's own ResTable warnings about the two "android" packages are expected: drop them
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$work/framework-shim.apk" -I "$fw" \
  -J "$t/generated-sources/r" --output-text-symbols "$work" -F "$t/app-resources.apk" \
  2> >(grep -v -E 'ResourceType W .*(entry count inconsistent|beyond type entryCount)' >&2)

for p in "${!rtxt[@]}"; do
  [ "$p" = "$pkg" ] && continue
  perl "$tools/gen-lib-r.pl" "$work/R.txt" "$p" "$t/generated-sources/r" ${rtxt[$p]}
done
echo "aapt-build: $(ls "$work"/all/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) res folders, ${#rtxt[@]} library R classes"
