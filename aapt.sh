# Unpacks the AARs (classes into target/classes), links the resources with Debian's aapt and compiles R.
set -e
rm -rf target/aar; mkdir -p target/aar target/gen target/classes/com/android/tools
S=; P=
for a in $(sed -n 's/.*:aar=//p' target/deps); do
  d=target/aar/$(basename $a); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr format="[a-z]*" name="android:/<attr name="android:/g' \
  -e 's/"@id\//"@+id\//g' $(find target/aar -path '*/res/*.xml')
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} -J target/gen -F target/app.ap_
javac -nowarn -d target/classes $(find target/gen -name '*.java')
printf 'android_resource_apk=target/app.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' > target/classes/com/android/tools/test_config.properties
