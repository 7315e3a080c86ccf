#!/usr/bin/env bash
# Starts the stand-in client (README "Stand-ins") with the mod, from the classes the build made
# (mvn -B -q package -DskipTests), in the game dir given by --gameDir, like a real launcher.
#   bash stubs/run.sh --version 1.21.11 --gameDir DIR --username NAME [--uuid UUID] [--accessToken TOKEN]
# Then type commands (help lists them).
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
game_dir=.
args=("$@")
for ((i = 0; i + 1 < $#; i++)); do
  [ "${args[i]}" = --gameDir ] && game_dir=${args[i + 1]}
done
mkdir -p "$game_dir"
cd "$game_dir"
# --accessToken marks a client JVM, which the mod never takes for a server; a later one given here wins
exec java -javaagent:"$root/target/quick-start-host.jar" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" \
  host.Client --accessToken 0 "$@" --gameDir "$PWD"
