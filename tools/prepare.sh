#!/usr/bin/env bash
# Unpacks the copied AARs onto the class path, makes R and target/res.apk with Debian's aapt, and
# makes the stand-in panel's localhost certificate (trusted by the test JVM, see pom.xml).
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars $t/gen
mkdir -p $t/aars $t/gen $t/classes
res=()
pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf $t/aar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
[ -f $t/panel.p12 ] || keytool -genkeypair -alias panel -keyalg RSA -dname CN=localhost -validity 3650 \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore $t/panel.p12 -storepass changeit
