package com.zalronia.util;

public class GLText {
}
