#!/bin/bash
# Run by the Maven build (generate-sources): unpacks the AARs that target/aars holds, links the
# resources with Debian's aapt into R.java and a resource apk, and builds the native engine
# stand-in. Arguments: framework-res.apk, the JDK's home (for the JNI headers).
set -e
framework_res=$1
java_home=$2
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/native
res=()
packages=()
for aar in $t/aars/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
	[ -d "$d/res" ] && res+=(-S "$d/res")
	[ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I "$framework_res" -J $t/generated-sources/r -F $t/resources.apk \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
	stubs/native/*.c -o $t/native/libBrasaNex.so
