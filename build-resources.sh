#!/bin/bash
# Run by Maven: AAR classes into target/classes; the app's, Capacitor's and the R classes' Java into
# target/src; all resources into target/app.apk.
set -e
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
mkdir -p target/src target/classes
cp -r src/main/java/. $cap/java/. target/src
for aar in target/dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
# aapt 10 rejects <id name="..."/>
sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' target/dependency/*/res/values/values.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -m -J target/src --custom-package com.getcapacitor.android --extra-packages $pkgs
