#!/usr/bin/env bash
# Sample start script for a server folder (README "A server folder"): runs the stand-in dedicated server,
# copied into the folder as server.jar from target/quick-start-server.jar.
java -Xmx256M -jar server.jar nogui
