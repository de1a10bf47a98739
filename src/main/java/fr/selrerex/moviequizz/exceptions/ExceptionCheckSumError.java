/*
 * Checked exception that keeps, in its public name field, the name passed when it is thrown.
 */
package fr.selrerex.moviequizz.exceptions;

public class ExceptionCheckSumError extends Exception {
    private static final long serialVersionUID = 1L;
    public String name;

    public ExceptionCheckSumError(String name) {
        this.name = name;
    }
}
