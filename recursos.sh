#!/bin/bash
# Build step, run by Maven in generate-sources after the AARs are copied to target/aar/main and
# target/aar/test. Unpacks each AAR (the app's go into target/classes, the tests' into
# target/aar/test-classes), makes R and the resources apk with Debian's aapt, writes the test config
# through which Robolectric finds them, and makes the stand-in site's certificate (stubs/sitio).
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/aar/test-classes
res=()
paquetes=()
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
	d=$t/aar/x/$(basename "$a" .aar)
	mkdir -p "$d"
	unzip -qo "$a" -d "$d"
	case $a in
	*/main/*)
		c=$t/classes
		[ -d "$d/res" ] && res+=(-S "$d/res")
		paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
		;;
	*) c=$t/aar/test-classes ;;
	esac
	mkdir -p $c
	unzip -qo "$d/classes.jar" -d $c
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
	-J $t/generated-sources/r -F $t/recursos.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.ap_
android_custom_package=nic.unanleon.deptocompu.cam.plazasiglonuevo
EOF
[ -f $t/sitio.p12 ] || keytool -genkeypair -keystore $t/sitio.p12 -storetype PKCS12 -storepass cartelera \
	-alias sitio -keyalg RSA -validity 3650 -dname CN=www.carteleraejemplo.example \
	-ext SAN=dns:www.carteleraejemplo.example,dns:www.cartelera.example
