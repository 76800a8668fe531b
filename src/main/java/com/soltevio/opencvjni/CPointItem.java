package com.soltevio.opencvjni;

public class CPointItem { public int x; public int y; }
