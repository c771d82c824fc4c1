#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the unpacked AARs on the class
# path and links the app's and the libraries' resources with Debian's aapt into target/app.ap_
# and the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/res-staging

for kind in aar:classes aar-test:test-classes; do
  src=$T/${kind%%:*}; dst=$T/${kind##*:}
  for a in "$src"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$dst" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null
    done
  done
done

# Library resources are staged so that files aapt 1 cannot read (attributes newer than the
# framework it links against) can be left out without touching the unpacked AARs.
rm -rf $T/res-staging/*
args=(); pkgs=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/res-staging/$n"; args+=(-S "$T/res-staging/$n")
    # aapt 1 knows ids only in the <item type="id"> form
    grep -rl '<id name=' "$T/res-staging/$n" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")

for try in $(seq 1 60); do
  if out=$(aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -S src/main/res "${args[@]}" -I $FW -F $T/app.ap_ -J $T/generated-sources/r \
        ${extra:+--extra-packages $extra} 2>&1); then
    exit 0
  fi
  attr=$(echo "$out" | sed -n 's/.*unable to find attribute android:\([A-Za-z]*\).*/\1/p' | head -1)
  if [ -n "$attr" ]; then
    echo "aapt: dropping android:$attr, newer than its framework" >&2
    grep -rl "android:$attr\"" $T/res-staging | xargs -r sed -i "/android:$attr\"/d"; continue
  fi
  bad=$(echo "$out" | grep -o "$T/res-staging/[^:]*\.xml" | sort -u || true)
  if [ -z "$bad" ]; then echo "$out" >&2; exit 1; fi
  echo "aapt: leaving out $(echo "$bad" | wc -l) library resource file(s) it cannot read" >&2
  rm -f $bad
done
echo "$out" >&2; exit 1
