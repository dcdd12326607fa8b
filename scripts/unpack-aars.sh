#!/usr/bin/env bash
# Puts the classes of each AAR (classes.jar and libs/*.jar) into a class folder, as Maven puts no AAR
# on a class path. Usage: unpack-aars.sh AAR_DIR CLASS_DIR [AAR_DIR CLASS_DIR ...]
# A class folder is emptied and filled anew when its AAR set changes, so no stale version stays.
set -euo pipefail
while [ $# -ge 2 ]; do
    aars=$1 out=$2
    shift 2
    stamp="$out.aars"
    list=$(cd "$aars" 2>/dev/null && find . -name '*.aar' | sort || true)
    if [ -d "$out" ] && [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ]; then
        continue
    fi
    rm -rf "$out" "$stamp"
    mkdir -p "$out"
    tmp=$(mktemp -d)
    for aar in $(cd "$aars" 2>/dev/null && find . -name '*.aar' | sort); do
        rm -rf "$tmp"/*
        unzip -qo "$aars/$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
    done
    rm -rf "$tmp"
    printf '%s' "$list" > "$stamp"
done
