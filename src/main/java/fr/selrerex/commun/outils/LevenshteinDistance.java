package fr.selrerex.commun.outils;

/**
 * Distance d'édition entre deux chaînes : le nombre minimal d'insertions, de suppressions et de
 * substitutions d'un caractère qui change l'une en l'autre. "matrx" et "matrix" sont à 1.
 */
public class LevenshteinDistance {

	public static int computeLevenshteinDistance(CharSequence str1, CharSequence str2) {
		// Deux lignes de la matrice suffisent : la précédente et la courante
		int[] precedente = new int[str2.length() + 1];
		int[] courante = new int[str2.length() + 1];

		for (int j = 0; j <= str2.length(); j++)
			precedente[j] = j;

		for (int i = 1; i <= str1.length(); i++) {
			courante[0] = i;
			for (int j = 1; j <= str2.length(); j++) {
				int substitution = precedente[j - 1] + ((str1.charAt(i - 1) == str2.charAt(j - 1)) ? 0 : 1);
				courante[j] = Math.min(Math.min(precedente[j] + 1, courante[j - 1] + 1), substitution);
			}
			int[] echange = precedente;
			precedente = courante;
			courante = echange;
		}

		return precedente[str2.length()];
	}
}
