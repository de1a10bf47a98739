/*
 * Lists four pack sources, each tied to a fixed integer id, 0 to 3, which id() returns.
 */
package fr.selrerex.moviequizz.game;

public enum EPackSource {
    SOURCE_OFFLINE(0),
    SOURCE_EXTENSION_GRATUITES(1),
    SOURCE_MENSUELS(2),
    SOURCE_EXTENSION_PAYANTES(3);


    private final int id;
    EPackSource(int id) { this.id = id; }
    public int id() { return id; }
}
