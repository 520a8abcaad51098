#!/usr/bin/env bash
# Maven resolves AARs but puts none on a class path: this unpacks the classes of each AAR that
# maven-dependency-plugin listed (test-only ones into target/test-classes) and compiles the
# project's resources with those of the AARs through Debian's aapt into R and a resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar/ids/values" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
IFS=: read -r -a main_aars < "$t/aars-main.txt" || true
IFS=: read -r -a test_aars < "$t/aars-test.txt" || true

unpack() { # aar, destination of its classes
  local dir="$t/aar/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  echo "$dir"
}

res=(-S src/main/res -S "$t/aar/ids")
packages=()
echo '<resources>' > "$t/aar/ids/values/ids.xml"
for aar in "${main_aars[@]}"; do
  dir=$(unpack "$aar" "$t/classes")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt 10 rejects <id name=…/>, a format on an android: attr and an @id/ before its @+id/.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  [ -f "$dir/R.txt" ] && awk '$2 == "id" {print "<item type=\"id\" name=\"" $3 "\"/>"}' "$dir/R.txt" >> "$t/aar/ids/values/ids.xml"
  res+=(-S "$dir/res")
done
echo '</resources>' >> "$t/aar/ids/values/ids.xml"
sort -u -o "$t/aar/ids/values/ids.xml.tmp" <(grep '<item' "$t/aar/ids/values/ids.xml")
{ echo '<resources>'; cat "$t/aar/ids/values/ids.xml.tmp"; echo '</resources>'; } > "$t/aar/ids/values/ids.xml"
rm "$t/aar/ids/values/ids.xml.tmp"

for aar in "${test_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $aar "* ]] || unpack "$aar" "$t/test-classes" > /dev/null
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^im\.crisp\.client$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
