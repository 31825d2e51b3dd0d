/* Stand-in for the Vitale card reader's library api_lec (device driver, not served by any registry):
 * Hn_Init, Hn_LectureVitale and Hn_Finir as JnaVitale declares them. The card in the reader is the file
 * named by the environment variable API_LEC_CARTE, returned byte for byte as the card's data; no file =
 * no card (ERR_CARTE_ABSENTE). Built by the pom with gcc into target/libapi_lec.so. */
#include <stdio.h>
#include <stdlib.h>

#define ERR_CARTE_ABSENTE 11
#define ERR_PARAM_TAILLE 55

short Hn_Init(const char *pcChemin, unsigned short *pusMode, unsigned short *pusCodeErreur) {
	*pusMode = 0;
	*pusCodeErreur = 0;
	return 0;
}

short Hn_LectureVitale(short sTempsAttente, char *pcDataOut, unsigned int *puiLgDataOut, short *psEtatCarte,
		unsigned short *pusCodeErreur) {
	const char *nom = getenv("API_LEC_CARTE");
	FILE *f = nom ? fopen(nom, "rb") : NULL;
	size_t lu;
	int reste;
	*psEtatCarte = f ? 1 : 0;
	if (!f) {
		return *pusCodeErreur = ERR_CARTE_ABSENTE;
	}
	lu = fread(pcDataOut, 1, *puiLgDataOut, f);
	reste = fgetc(f) != EOF;
	fclose(f);
	if (reste) {
		return *pusCodeErreur = ERR_PARAM_TAILLE;
	}
	*puiLgDataOut = lu;
	return *pusCodeErreur = 0;
}

short Hn_Finir(unsigned short *pusCodeErreur) {
	*pusCodeErreur = 0;
	return 0;
}
