/*
 * Sets a bean's properties in list order from one buffered token stream.
 */
package app.viewmodel;

import buffering.BufferedTokenParser;
import buffering.BufferedTokens;

import java.util.ArrayList;
import java.util.List;

import app.json.deserializer.SettableBeanProperty;

public final class WriterChain {
    public final List writers;

    public WriterChain() {
        this.writers = new ArrayList();
    }

    public WriterChain(ArrayList writers) {
        // The list is kept as given, so later changes to it change what write sets.
        this.writers = writers;
    }

    public final void write(binding.ReadContext context, Object bean, BufferedTokens buffer) {
        List list = this.writers;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            SettableBeanProperty settableBeanProperty = (SettableBeanProperty) list.get(i);
            // every property reads from its own parser over the buffered tokens
            BufferedTokenParser parser = buffer.asParser(buffer.codec);
            // Moves the new parser onto the first buffered token before the property reads from
            // it.
            parser.nextToken();
            settableBeanProperty.deserializeAndSet(parser, context, bean);
        }
    }
}
