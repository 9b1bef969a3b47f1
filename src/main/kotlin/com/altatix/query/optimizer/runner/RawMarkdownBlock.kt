package com.altatix.query.optimizer.runner

import org.commonmark.node.CustomBlock

/** Block whose markdown text is emitted verbatim by the serializer. */
internal class RawMarkdownBlock(
    val markdown: String,
) : CustomBlock()
