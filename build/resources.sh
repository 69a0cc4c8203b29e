#!/usr/bin/env bash
# Unpacks the AAR dependencies, joins their classes into one jar and links the resources with aapt.
set -e
t=${1:-target}
rm -rf $t/aar-x $t/generated-sources/r; mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$t/aar-x/$n"; unzip -q -o "$a" -d "$t/aar-x/$n"
  out=$t/classes; case $n in androidx.test*) out=$t/test-classes;; esac   # Robolectric's own AARs
  [ -f "$t/aar-x/$n/classes.jar" ] && unzip -q -o "$t/aar-x/$n/classes.jar" -d $out
  if [ -d "$t/aar-x/$n/res" ] && [ -n "$(ls -A "$t/aar-x/$n/res")" ]; then
    res+=(-S "$t/aar-x/$n/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-x/$n/AndroidManifest.xml" | head -1))
  fi
done
# Cordova's framework source from the npm package (Maven does not serve it)
if [ ! -d $t/cordova/package/framework/src ]; then
  mkdir -p $t/cordova && (cd $t/cordova && npm pack -q cordova-android@8.1.0 >/dev/null && tar xzf cordova-android-8.1.0.tgz package/framework/src)
fi
# cordova.js, the pages' half of the Cordova bridge, from the same npm package: into every page folder of the built-in
# H5 packages (below), and on the test class path for the backend stand-in's pages (server/cordova.js)
if [ ! -f $t/cordova/cordova.js ]; then
  [ -f $t/cordova/cordova-android-8.1.0.tgz ] || (mkdir -p $t/cordova && cd $t/cordova && npm pack -q cordova-android@8.1.0 >/dev/null)
  tar xzf $t/cordova/cordova-android-8.1.0.tgz -O package/bin/templates/project/assets/www/cordova.js > $t/cordova/cordova.js
fi
mkdir -p $t/test-classes/server && cp $t/cordova/cordova.js $t/test-classes/server/
# assets: src/main/assets, plus each folder of src/main/h5 packed as a zip of the same name (the built-in H5 packages)
rm -rf $t/assets; mkdir -p $t/assets; [ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
for d in src/main/h5/*/; do
  [ -d "$d" ] && python3 -c 'import os,sys,zipfile
src,out,js=sys.argv[1],sys.argv[2],sys.argv[3]
with zipfile.ZipFile(out,"w",zipfile.ZIP_DEFLATED) as z:
    for r,ds,fs in sorted(os.walk(src)):
        ds.sort()
        for f in sorted(fs): z.write(os.path.join(r,f),os.path.relpath(os.path.join(r,f),src))
        if r != src and os.path.dirname(r.rstrip("/")) == src.rstrip("/") and any(f.endswith(".html") for f in fs) and "cordova.js" not in fs:
            z.write(js,os.path.join(os.path.relpath(r,src),"cordova.js"))' "$d" "$t/assets/$(basename "$d").zip" $t/cordova/cordova.js
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  ${extra:+--extra-packages $extra} -F $t/resources.ap_
# the program's resource holders, from R and the names the sources use
python3 build/appresources.py $t/generated-sources/r $t/generated-sources/r/com/caldario/epaper/R.java src/main/java stubs/java
# Robolectric reads the linked resources through this file on the test class path
mkdir -p $t/test-classes/com/android/tools
echo "android_resource_apk=$(cd $t && pwd)/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
