#!/usr/bin/env bash
# Stand-in for a Gradle 8.10.2 installation, the host this plugin runs in (no runnable Gradle 8 is
# served here). Lays out DIR/lib from the served all-in-one jar dev.gradleplugins:gradle-api: Gradle,
# run from DIR/lib/gradle-api-8.10.2.jar, takes DIR as its home and looks up each of its module and
# runtime jars there by name, so each name links to that one jar.
# Usage: gradle-home.sh GRADLE_API_JAR DIR
set -euo pipefail
api=gradle-api-8.10.2.jar lib=$2/lib
[ -f "$lib/$api" ] && exit 0
mkdir -p "$lib/plugins"
ln -f "$1" "$lib/$api" 2>/dev/null || cp "$1" "$lib/$api"
cd "$lib"
for props in $(unzip -Z1 "$api" '*-classpath.properties'); do
  ln -sf "$api" "${props%-classpath.properties}-8.10.2.jar"
  for jar in $(unzip -p "$api" "$props" | sed -n 's/^runtime=//p' | tr , ' '); do ln -sf "$api" "$jar"; done
done
