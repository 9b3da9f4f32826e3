#!/bin/sh
echo tool 4.2
