#!/bin/bash
# Maven の generate-sources から呼ばれる。AAR を展開してクラスを target/classes に置き、
# aapt で R.java とリソース apk（Robolectric が読む）を作り、Gradle と同じ形の BuildConfig を書く。
# 引数: BuildConfig.DEBUG の値（true / false）
set -e
T=target
GEN=$T/generated-sources/r
mkdir -p $GEN/app/web/rironriron/link $T/classes
RES=()
PKGS=
for f in $T/aar/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf ../$(basename "$f"))
    # monitor はテストだけが使う（surefire がクラスパスに足す）
    if [ -f "$d/classes.jar" ] && [ "$(basename "$d")" != monitor ]; then
        (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar")
    fi
    if [ -d "$d/res" ]; then
        # aapt 1 は <id name=".."/> を読めないので同じ意味の <item type="id"> に直す
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES+=(-S "$d/res")
        PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
    -J $GEN -F $T/resources.ap_
cat > $GEN/app/web/rironriron/link/BuildConfig.java <<JAVA
package app.web.rironriron.link;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("${1:-true}");
}
JAVA
