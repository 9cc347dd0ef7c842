// Stand-in for zbar's result set (the native zbar library is not served here).
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * No size() here, unlike zbar's SymbolSet, which is a collection.
 */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
