/*
 * Pairs a genre id with its display name; both values come from the constructor and have getters
 * only.
 */
package p0;

/**
 * A row of genreinfo. Id 0 stands for all titles.
 */
public class Genre {
    int id;
    String name;

    public Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
