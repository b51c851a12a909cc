#!/usr/bin/env bash
# Starts the example: builds the plugin, starts the prediction API stand-in on PROJECT/predictors
# with the example's access keys, runs `gradle -p PROJECT munaEmbedPredictorsDebug` through the
# Gradle stand-in, and prints what the task wrote. PROJECT is example/ or any copy of it.
# Usage: bash example/run.sh [PROJECT]
set -euo pipefail
project=$(realpath "${1:-$(dirname "$0")}")
cd "$(dirname "$0")/.."
mvn -B -q process-test-classes
cp=target/gradle-home/lib/gradle-api-8.10.2.jar:target/classes:target/test-classes:$(cat target/classpath.txt)
rm -f target/api-url
java -cp "$cp" ai.muna.muna.stubs.PredictionApiKt "$project/predictors" 0 example-key example-segment-key > target/api-url &
trap 'kill $!' EXIT
until [ -s target/api-url ]; do sleep 0.2; done
java --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
  --add-opens=java.base/java.lang.invoke=ALL-UNNAMED -cp "$cp" -Dmuna.apiUrl="$(cat target/api-url)" \
  ai.muna.muna.stubs.GradleKt -p "$project" munaEmbedPredictorsDebug
cd "$project/build/generated"
find . -type f | sort
cat assets/munaEmbedPredictorsDebug/muna.resolved
