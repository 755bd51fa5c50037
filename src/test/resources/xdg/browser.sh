#!/bin/sh
# Stand-in web browser for the tests: records each address it is asked to open.
echo "$1" >> target/test-home/opened-urls.txt
