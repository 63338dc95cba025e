#!/usr/bin/env bash
# Unzips each AAR listed in target/aars.txt (resolution order, dependents first) into
# target/aars/NNN_name, and flattens its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
rm -rf target/aars && mkdir -p target/aars target/classes
n=0
for aar in $(tr ':' '\n' < target/aars.txt); do
    dir=target/aars/$(printf '%03d' $n)_$(basename "$aar" .aar); n=$((n + 1))
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/MANIFEST.MF'
    done
    # aapt 1 rejects <id name="x"/>; it reads <item type="id" name="x"/>.
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
done
