#!/bin/bash
# Unpacks each AAR into its own folder; rewrites <id name="x"/> (rejected by Debian's aapt) to <item type="id" .../>.
set -e
src=$1; out=$2
mkdir -p "$out"
for f in "$src"/*.aar; do
  d="$out/$(basename "${f%.aar}")"
  [ -f "$d/.done" ] && [ "$d/.done" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] || (cd "$d" && mkdir -p empty && jar cf classes.jar -C empty . && rmdir empty)
  if [ -d "$d/res" ]; then
    grep -rlE '<id name=' "$d/res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'
  fi
  touch "$d/.done"
done
