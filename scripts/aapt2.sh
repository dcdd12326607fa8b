#!/usr/bin/env bash
# Builds the app's resources with aapt2: compiles src/main/res and each AAR's res/, links them into
# target/resources.ap_ and writes R.java into target/generated-sources/r: the app's R,
# and for each AAR package an R with that AAR's names and the final ids. Run from the project folder.
set -euo pipefail
aars=target/aars/main work=target/aapt gen=target/generated-sources/r
list=$(cd "$aars" && find . -name '*.aar' | sort)

if [ "$(cat "$work/aars.stamp" 2>/dev/null)" != "$list" ]; then  # AAR resources: once per AAR set
    rm -rf "$work/aar" "$work/rtxt" && mkdir -p "$work/rtxt"
    for aar in $list; do
        d=$work/aar/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aars/$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        if [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$work/rtxt/$pkg"; fi
        [ -d "$d/res" ] || continue
        # this aapt2 knows no <macro>: put each macro's value where @macro/NAME reads it
        grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" \
            | sed -E 's/[&\\]/\\&/g; s|<macro name="([^"]+)">([^<]*)</macro>|s#[@?]macro/\1\\b#\2#g|' > "$d/macros.sed" || true
        if [ -s "$d/macros.sed" ]; then
            grep -rlE 'macro' "$d/res" | xargs -r sed -i -E -f "$d/macros.sed" -e '/<macro name=/d'
        fi
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
    done
    printf '%s' "$list" > "$work/aars.stamp"
fi

overlays=()
for z in "$work"/aar/*/res.zip; do overlays+=(-R "$z"); done
if [ -d src/main/res ]; then
    rm -f "$work/app.zip"
    aapt2 compile --dir src/main/res -o "$work/app.zip"
    overlays+=(-R "$work/app.zip")
fi
rm -rf "$gen" && mkdir -p "$gen"
aapt2 link -I "$work/android.jar" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" \
    --java "$gen" --output-text-symbols "$work/R.txt" -o target/resources.ap_

app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for f in "$work"/rtxt/*; do
    pkg=$(basename "$f")
    [ "$pkg" = "$app" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    awk -v pkg="$pkg" '
        FNR == NR { v[$1 " " $2 " " $3] = $0; next }
        { k = $1 " " $2 " " $3 }
        (k in v) && !(k in seen) {
            seen[k] = 1; line = v[k]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line)
            if (!($2 in body)) types[++n] = $2
            body[$2] = body[$2] "        public static final " $1 " " $3 " = " line ";\n"
        }
        END {
            print "package " pkg ";\npublic final class R {"
            for (i = 1; i <= n; i++) printf "    public static final class %s {\n%s    }\n", types[i], body[types[i]]
            print "}"
        }' "$work/R.txt" "$f" > "$gen/${pkg//.//}/R.java"
done
