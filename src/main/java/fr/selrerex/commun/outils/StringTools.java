package fr.selrerex.commun.outils;

public class StringTools {

	// Remplacer dans une chaine toutes les lettres accentuees par la version non accentuee
	public static String supprimerAccents(String chaine) {
		// Only lowercase accented letters are mapped; capitals pass through.
		String chaineModifiee = chaine.replaceAll("è|é|ê|ë", "e");
		chaineModifiee = chaineModifiee.replaceAll("a|à|ä|â", "a");
		chaineModifiee = chaineModifiee.replaceAll("ï|î", "i");
		chaineModifiee = chaineModifiee.replaceAll("ô|ö", "o");
		chaineModifiee = chaineModifiee.replaceAll("ù|ü|û", "u");
		chaineModifiee = chaineModifiee.replaceAll("ÿ", "y");
		return chaineModifiee;
	}

	// Conserver seulement les lettres (sans accents) et les numeros dans une chaine de caractere
	public static String garderLettresChiffre(String chaine) {
		// Accented letters are dropped too, so call supprimerAccents first to keep them: "été 85!"
		// gives "ete85".
		return chaine.replaceAll("[^a-zA-Z0-9]", "");
	}
}
