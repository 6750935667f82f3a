#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that the build copied into target/aars,
# puts their classes into target/classes, and builds R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar"
for f in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'; fi
        done
    fi
done
# Libraries with resources, dependents before their dependencies; each package gets its own R.
res=()
for a in material appcompat appcompat-resources viewpager2 recyclerview transition cardview \
        coordinatorlayout swiperefreshlayout drawerlayout fragment core; do
    res+=(-S "$(ls -d "$t"/aar/$a-[0-9]*)/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.viewpager2:androidx.recyclerview:androidx.transition:androidx.cardview:androidx.coordinatorlayout:androidx.swiperefreshlayout:androidx.drawerlayout:androidx.fragment:androidx.core \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
