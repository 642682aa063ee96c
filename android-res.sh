#!/bin/bash
# Android build steps Maven can't do. Run by exec-maven-plugin at generate-sources, after
# maven-dependency-plugin has copied the AARs to target/aars/{compile,test}/. Needs aapt v1 (Debian), unzip, perl, javac.
#  1. AARs: classes.jar + libs/*.jar into target/classes (test-scope AARs: target/test-classes); res/ kept for aapt
#  2. res/values/public.xml generated from the hand-written R.java, so aapt gives the app's resources exactly its ids
#  3. manifest for aapt v1 (package= added, android: attributes newer than API 29 dropped)
#  4. aapt -> target/resources.ap_ (manifest, resources.arsc, res/, assets/) + R.java of every library package
#  5. check aapt honoured every id of R.java; compile the library R classes (aapt's R for the app is not used)
#  6. Robolectric binary resources: target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
APP=it.nwp.igclogger; APP_R=src/main/java/${APP//.//}/R.java; T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen/res/values $T/gen/java $T/classes $T/test-classes/com/android/tools
S=(); PKGS=()
for f in $T/aars/*/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  case $f in */test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ $out = $T/classes ] && [ -d $d/res ] || continue
  # aapt v1 + API 29 framework-res: no <id name=".."/> shorthand, no android:lStar (API 31)
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  S+=(-S $d/res)
  [ -s $d/R.txt ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done

# R field -> <public>; resource names come from res/ since R turns '.' into '_' (Theme.App -> Theme_App).
# Only resources that res/ defines get a <public> (a string nothing uses has none); every id is declared.
defs() { perl -ne 'while (/<(string|color|plurals|style|dimen|array|string-array|integer|bool)\s+name="([^"]+)"/g) {
    ($t, $n) = ($1, $2); $t = "array" if $t eq "string-array"; $n =~ s/\./_/g; print "$t $n\n" }' src/main/res/values*/*.xml
  find src/main/res -type f | sed -n 's#.*/res/\([a-z]*\)[^/]*/\([^./]*\)\..*#\1 \2#p'; }
ids() { awk '{ if (match($0, /class [a-z0-9_]+/)) t = substr($0, RSTART + 6, RLENGTH - 6)
  if (t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0[xX][0-9a-fA-F]+/)) {
    split(substr($0, RSTART + 4, RLENGTH - 4), a, /[ =]+/); print t, a[1], tolower(a[2]) } }' "$1"; }
ids $APP_R | awk 'NR == FNR { d[$1 " " $2] = 1; next } $1 == "id" || ($1 " " $2) in d' <(defs) - > $T/gen/r-defined
{ grep -rhoE ' name="[^"]+"' src/main/res/values*/ | cut -d'"' -f2; find src/main/res -type f -printf '%f\n' | sed 's/\..*//'; } |
  awk 'NR == FNR { k = $1; gsub(/\./, "_", k); real[k] = $1; next }
       FNR == 1 { print "<resources>" } { n = ($2 in real ? real[$2] : $2); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, n, $3
         if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n }  # an @+id in a layout is not enough for <public>
       END { print "</resources>" }' - $T/gen/r-defined > $T/gen/res/values/public.xml

# aapt v1 wants package= and knows no android: attribute newer than API 29 (dataExtractionRules, ...): drop those
aapt dump resources $FW | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' > $T/gen/fw-attrs
perl -0pe 'BEGIN { local $/ = "\n"; open F, "'$T/gen/fw-attrs'"; %k = map { chomp; $_ => 1 } <F> }
  s/<manifest\b(?![^>]*\spackage=)/<manifest package="'$APP'"/; s/\s+android:(\w+)="[^"]*"/$k{$1} ? $& : ""/ge' \
  src/main/AndroidManifest.xml > $T/gen/AndroidManifest.xml

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 35 \
  -M $T/gen/AndroidManifest.xml -I $FW "${ASSETS[@]}" -S $T/gen/res -S src/main/res "${S[@]}" \
  -F $T/resources.ap_ -J $T/gen/java --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

mv $T/gen/java/${APP//.//}/R.java $T/gen/R-aapt.txt   # the app's R is the hand-written one
bad=$(comm -23 <(sort $T/gen/r-defined) <(ids $T/gen/R-aapt.txt | sort))
[ -z "$bad" ] || { echo "aapt did not give these R.java ids: $bad" >&2; exit 1; }
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $T/gen/java -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/gen/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF
