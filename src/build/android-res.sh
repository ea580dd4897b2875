#!/bin/bash
# Called by maven-antrun-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR into target/aars (main) and target/test-aars (Robolectric's androidx.test AARs).
#  1. unzips each AAR; its classes.jar + libs/*.jar are unzipped into target/classes (test AARs: target/test-classes)
#  2. AARs compiled against androidx (materialdrawer-kt 2.x) get their androidx refs rewritten to the support lib
#  3. aapt over app res + every AAR's res/assets -> R.java for the app + every library package, and resources.ap_
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$1; T=$2; JAVA=$3        # basedir, build dir, "java -cp <asm-commons class path>"
GEN=$T/generated-sources/r
ASSETS=$T/merged-assets
mkdir -p "$GEN" "$ASSETS" "$T/classes" "$T/test-classes/com/android/tools"

# AARs built against androidx (materialdrawer-kt 2.x) -> support-lib names, incl. the kotlin.Metadata strings
cat > "$T/Dejetify.java" <<'JAVA'
import java.io.*; import java.util.zip.*; import org.objectweb.asm.*; import org.objectweb.asm.commons.*;
public class Dejetify {
  static final String[][] MAP = {
    {"androidx/appcompat/widget/", "android/support/v7/widget/"}, {"androidx/appcompat/app/", "android/support/v7/app/"},
    {"androidx/recyclerview/widget/", "android/support/v7/widget/"}, {"androidx/fragment/app/", "android/support/v4/app/"},
    {"androidx/drawerlayout/widget/", "android/support/v4/widget/"}};
  static String fix(String s) {
    for (String[] m : MAP) s = s.replace(m[0], m[1]).replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
    return s;
  }
  public static void main(String[] a) throws IOException {
    Remapper r = new Remapper() {
      @Override public String map(String name) { return fix(name); }
      @Override public Object mapValue(Object v) { return v instanceof String ? fix((String) v) : super.mapValue(v); }
    };
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        byte[] b = in.readAllBytes();
        if (e.getName().endsWith(".class")) {
          ClassWriter w = new ClassWriter(0);
          new ClassReader(b).accept(new ClassRemapper(w, r), 0);
          b = w.toByteArray();
        }
        out.putNextEntry(new ZipEntry(e.getName())); out.write(b); out.closeEntry();
      }
    }
  }
}
JAVA

unpack() { # $1 = .aar file, $2 = classes dir; prints the unpacked dir
  local d=${1%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [ "$2" = "$T/classes" ] && unzip -p "$j" | grep -acE 'androidx/(appcompat|recyclerview|fragment|drawerlayout)/' >/dev/null; then
      echo "rewriting androidx -> support in $j" >&2
      $JAVA "$T/Dejetify.java" "$j" "$j.tmp" && mv "$j.tmp" "$j"
    fi
    unzip -qo "$j" -d "$2"
  done
  echo "$d"
}

RES=(-S "$B/src/main/res")
PKGS=()
# stand-ins that declare resources of their own (stubs/<name>/res, package in stubs/<name>/res-package)
for r in "$B"/stubs/*/res; do
  [ -d "$r" ] && RES+=(-S "$r") && PKGS+=("$(cat "${r%/res}/res-package")")
done
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$ASSETS/"
for a in $(find "$T/aars" -name '*.aar' | sort); do
  d=$(unpack "$a" "$T/classes")
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -rn "$d/assets/." "$ASSETS/"
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
if [ -d "$T/test-aars" ]; then
  for a in $(find "$T/test-aars" -name '*.aar'); do unpack "$a" "$T/test-classes" >/dev/null; done
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${RES[@]}" -A "$ASSETS" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
