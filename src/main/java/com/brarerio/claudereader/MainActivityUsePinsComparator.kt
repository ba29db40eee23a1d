package com.brarerio.claudereader
