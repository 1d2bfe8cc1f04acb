package com.lanmezo.universal.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: a span pushed covers everything appended until it is popped, and spans
 * nest like a stack.
 */
public class Truss {

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * Each entry records where its span starts, and popSpan ends it at the length at that moment.
     */
    private final Deque<Span> stack = new ArrayDeque<>();

    public Truss append(CharSequence text) {
        builder.append(text);
        return this;
    }

    public Truss append(char c) {
        builder.append(c);
        return this;
    }

    public Truss pushSpan(Object span) {
        stack.push(new Span(builder.length(), span));
        return this;
    }

    /**
     * Throws NoSuchElementException when no span is pushed.
     */
    public Truss popSpan() {
        final Span span = stack.pop();
        // With INCLUSIVE_EXCLUSIVE, text later inserted at the span's start joins it, and text
        // inserted at its end does not.
        builder.setSpan(span.span, span.start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Closes the spans still pushed at the end of the text.
     */
    public CharSequence build() {
        // Pops innermost first, so every open span reaches the end of the text.
        while (!stack.isEmpty()) {
            popSpan();
        }
        return builder;
    }

    private static final class Span {
        final int start;
        final Object span;

        Span(int start, Object span) {
            this.start = start;
            this.span = span;
        }
    }
}
