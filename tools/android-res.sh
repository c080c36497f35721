#!/usr/bin/env bash
# Build step (Maven runs it in generate-sources): unpacks each AAR that Maven copied to
# target/aars, puts its classes into target/classes, compiles its res and the app's res with
# Debian's aapt2, links them all against Debian's framework-res.apk with the app's ids pinned to
# the committed R.java, generates R for every library package (the app's own R.java stays), and
# tells Robolectric where the linked resources are.
set -euo pipefail
T=target
rm -rf $T/aar $T/res $T/r-gen
mkdir -p $T/aar $T/res $T/r-gen $T/classes/com/android/tools
pkgs=() libs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d $T/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [[ -d $d/res ]]; then aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"; libs+=(-R "$T/res/$n.zip"); fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
# "com.rallavex.film:id/refresh = 0x7f0a01a3" for each field of R.java; style names take dots.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           printf "com.rallavex.film:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/rallavex/film/R.java > $T/stable-ids.txt
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids $T/stable-ids.txt --java $T/r-gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" -R $T/res/app.zip -o $T/resources.ap_
rm $T/r-gen/com/rallavex/film/R.java
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.rallavex.film
PROPS
