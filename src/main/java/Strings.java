/**
 * Every text of the game. Per-language tables are indexed by GameCanvas.languageIndex: English,
 * French, German, Italian, Spanish.
 */
public final class Strings
{

	/**
	 * There are eight entries per language, in the same order in all five rows, so one position
	 * names the same item in every language. The tests expect Resume career to come first in the
	 * shown list while a career is saved. They expect listOffset to be 1 once the career has been
	 * cleared, which points past that entry.
	 */
	public static final String[][] mainMenuItems = {
		{"Resume career", "New career", "Free play", "Rankings", "Sound", "Help", "About", "Exit"},
		{"Reprendre", "Nouvelle carri\u00e8re", "Jeu libre", "Classements", "Son", "Aide", "\u00c0 propos", "Quitter"},
		{"Karriere fortsetzen", "Neue Karriere", "Freies Spiel", "Bestenlisten", "Ton", "Hilfe", "Info", "Beenden"},
		{"Riprendi carriera", "Nuova carriera", "Gioco libero", "Classifiche", "Suono", "Aiuto", "Info", "Esci"},
		{"Seguir carrera", "Nueva carrera", "Juego libre", "Clasificaci\u00f3n", "Sonido", "Ayuda", "Acerca de", "Salir"}
	};
	/**
	 * This is the shorter list of four entries per language. It has no career, free play, rankings
	 * or about entries and, like the main menu, ends with Exit.
	 */
	public static final String[][] menuItems = {
		{"Restart", "Sound", "Help", "Exit"},
		{"Recommencer", "Son", "Aide", "Quitter"},
		{"Neustart", "Ton", "Hilfe", "Beenden"},
		{"Ricomincia", "Suono", "Aiuto", "Esci"},
		{"Reiniciar", "Sonido", "Ayuda", "Salir"}
	};
	/**
	 * By modeId - 30: 30 lane, 32 track, 35 tap.
	 */
	public static final String[][] modeNames = {
		{"Lane mode", "", "Track mode", "", "", "Tap mode"},
		{"Couloirs", "", "Piste", "", "", "Cible"},
		{"Bahnen", "", "Spur", "", "", "Ziel"},
		{"Corsie", "", "Traccia", "", "", "Bersaglio"},
		{"Carriles", "", "Pista", "", "", "Diana"}
	};
	/**
	 * There are three descriptions per language in lane, track, tap order with no gaps, unlike
	 * modeNames. An index of modeId - 30 would run past the end for tap mode, since 35 - 30 = 5
	 * while the last index is 2.
	 */
	public static final String[][] modeDescriptions = {
		{"Notes rise in three lanes. Press 4, 5 or 6 as a note meets the line; hold long notes.",
				"The cursor sweeps the grid. Press 5 or fire when it covers a note; hold long notes.",
				"Notes fly to the centre. Press 2, 4 or 6 by colour as they arrive; hold long notes."},
		{"Les notes montent dans trois couloirs. Appuyez sur 4, 5 ou 6 sur la ligne.",
				"Le curseur balaie la grille. Appuyez sur 5 quand il couvre une note.",
				"Les notes volent vers le centre. Appuyez sur 2, 4 ou 6 selon la couleur."},
		{"Noten steigen in drei Bahnen. Dr\u00fccke 4, 5 oder 6 an der Linie.",
				"Der Cursor l\u00e4uft \u00fcber das Raster. Dr\u00fccke 5, wenn er eine Note trifft.",
				"Noten fliegen zur Mitte. Dr\u00fccke 2, 4 oder 6 nach Farbe."},
		{"Le note salgono in tre corsie. Premi 4, 5 o 6 sulla linea.",
				"Il cursore scorre la griglia. Premi 5 quando copre una nota.",
				"Le note volano al centro. Premi 2, 4 o 6 secondo il colore."},
		{"Las notas suben por tres carriles. Pulsa 4, 5 o 6 en la l\u00ednea.",
				"El cursor recorre la rejilla. Pulsa 5 cuando cubra una nota.",
				"Las notas vuelan al centro. Pulsa 2, 4 o 6 seg\u00fan el color."}
	};
	/**
	 * There are three names per language, from easiest to hardest. The career test expects
	 * difficulty 0 for the first stage of level 0.
	 */
	public static final String[][] difficultyNames = {
		{"Easy", "Normal", "Hard"},
		{"Facile", "Normal", "Difficile"},
		{"Leicht", "Normal", "Schwer"},
		{"Facile", "Normale", "Difficile"},
		{"F\u00e1cil", "Normal", "Dif\u00edcil"}
	};
	/**
	 * There are three levels per language, from first to last. The tests expect the level list to
	 * show this very row, and careerEndTexts and careerStageTexts use the same level order 0 to 2.
	 */
	public static final String[][] careerLevelNames = {
		{"Rookie", "Star", "Legend"},
		{"D\u00e9butant", "Star", "L\u00e9gende"},
		{"Neuling", "Star", "Legende"},
		{"Esordiente", "Star", "Leggenda"},
		{"Novato", "Estrella", "Leyenda"}
	};
	/**
	 * [language][stage][level].
	 */
	public static final String[][][] careerStageTexts = {
		{{"Your first show! Keep to the lanes.", "The crowd is bigger now. Hit every lane note.", "A stadium waits. Perfect lanes only."},
				{"Follow the cursor across the grid.", "The grid runs faster. Stay sharp.", "Every row counts tonight."},
				{"Last stage: catch the notes at the centre.", "Finale! Colours come from all sides.", "The final show. Make it legendary."}},
		{{"Votre premier concert ! Suivez les couloirs.", "Le public grandit. Touchez chaque note.", "Un stade vous attend. Que des parfaits."},
				{"Suivez le curseur sur la grille.", "La grille va plus vite. Restez attentif.", "Chaque ligne compte ce soir."},
				{"Derni\u00e8re \u00e9tape : attrapez les notes au centre.", "Finale ! Les couleurs viennent de partout.", "Le dernier concert. Soyez l\u00e9gendaire."}},
		{{"Dein erster Auftritt! Bleib in den Bahnen.", "Das Publikum w\u00e4chst. Triff jede Note.", "Ein Stadion wartet. Nur perfekte Treffer."},
				{"Folge dem Cursor \u00fcber das Raster.", "Das Raster wird schneller. Bleib wach.", "Heute z\u00e4hlt jede Reihe."},
				{"Letzte Stufe: fang die Noten in der Mitte.", "Finale! Farben von allen Seiten.", "Die letzte Show. Werde zur Legende."}},
		{{"Il tuo primo concerto! Segui le corsie.", "Il pubblico cresce. Colpisci ogni nota.", "Uno stadio ti aspetta. Solo perfetti."},
				{"Segui il cursore sulla griglia.", "La griglia accelera. Resta attento.", "Stasera conta ogni riga."},
				{"Ultima tappa: prendi le note al centro.", "Finale! Colori da ogni lato.", "L'ultimo concerto. Diventa leggenda."}},
		{{"\u00a1Tu primer concierto! Sigue los carriles.", "El p\u00fablico crece. Acierta cada nota.", "Te espera un estadio. Solo perfectos."},
				{"Sigue el cursor por la rejilla.", "La rejilla acelera. Atento.", "Esta noche cuenta cada fila."},
				{"\u00daltima etapa: atrapa las notas en el centro.", "\u00a1Final! Colores de todos lados.", "El \u00faltimo concierto. S\u00e9 leyenda."}}
	};
	/**
	 * [language][level][2], joined.
	 */
	public static final String[][][] careerEndTexts = {
		{{"Career complete! ", "The star level waits."}, {"Career complete! ", "The legend level waits."}, {"Career complete! ", "You are a legend."}},
		{{"Carri\u00e8re termin\u00e9e ! ", "Le niveau star vous attend."}, {"Carri\u00e8re termin\u00e9e ! ", "Le niveau l\u00e9gende vous attend."}, {"Carri\u00e8re termin\u00e9e ! ", "Vous \u00eates une l\u00e9gende."}},
		{{"Karriere geschafft! ", "Die Star-Stufe wartet."}, {"Karriere geschafft! ", "Die Legenden-Stufe wartet."}, {"Karriere geschafft! ", "Du bist eine Legende."}},
		{{"Carriera finita! ", "Ti aspetta il livello star."}, {"Carriera finita! ", "Ti aspetta il livello leggenda."}, {"Carriera finita! ", "Sei una leggenda."}},
		{{"\u00a1Carrera completa! ", "Te espera el nivel estrella."}, {"\u00a1Carrera completa! ", "Te espera el nivel leyenda."}, {"\u00a1Carrera completa! ", "Eres una leyenda."}}
	};
	/**
	 * Around the rank number.
	 */
	public static final String[][] rankMessage = {
		{"You ranked No. ", "!"},
		{"Vous \u00eates n\u00b0 ", " !"},
		{"Du bist Platz ", "!"},
		{"Sei al posto ", "!"},
		{"\u00a1Puesto ", "!"}
	};
	/**
	 * Result rows named by Config.resultRows; [14] is the career total.
	 */
	public static final String[][] resultLabels = {
		{"Accuracy", "Nice", "Perfect", "Miss", "Best streak", "Score", "Hits", "", "", "", "", "", "", "", "Career"},
		{"Pr\u00e9cision", "Bien", "Parfait", "Rat\u00e9", "S\u00e9rie", "Score", "Touches", "", "", "", "", "", "", "", "Carri\u00e8re"},
		{"Genauigkeit", "Gut", "Perfekt", "Daneben", "Serie", "Punkte", "Treffer", "", "", "", "", "", "", "", "Karriere"},
		{"Precisione", "Bene", "Perfetto", "Mancato", "Serie", "Punti", "Colpi", "", "", "", "", "", "", "", "Carriera"},
		{"Precisi\u00f3n", "Bien", "Perfecto", "Fallo", "Racha", "Puntos", "Aciertos", "", "", "", "", "", "", "", "Carrera"}
	};
	/**
	 * There are two labels per language: the level comes first, then the score.
	 */
	public static final String[][] hudLabels = {
		{"Level", "Score"},
		{"Niveau", "Score"},
		{"Stufe", "Punkte"},
		{"Livello", "Punti"},
		{"Nivel", "Puntos"}
	};
	/**
	 * Each language row holds a single label, so the only valid second index is 0.
	 */
	public static final String[][] stageLabels = {{"Stage"}, {"\u00c9tape"}, {"Stufe"}, {"Tappa"}, {"Etapa"}};
	/**
	 * There are two entries per language: the career ranking first, then the rankings of the play
	 * modes.
	 */
	public static final String[][] rankMenuItems = {
		{"Career", "Modes"},
		{"Carri\u00e8re", "Modes"},
		{"Karriere", "Modi"},
		{"Carriera", "Modalit\u00e0"},
		{"Carrera", "Modos"}
	};
	/**
	 * The three song names.
	 */
	public static final String[] stageMenuItems = {"Sunrise", "Neon Beat", "Starlight"};
	/**
	 * The ten digit characters in order, so digitChars[n] is the character for digit n when n is 0
	 * to 9. For example, digitChars[7] is '7'. Any other index throws an
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final char[] digitChars = "0123456789".toCharArray();
	/**
	 * Multi-tap letters, indexed through GameCanvas.letterTable.
	 */
	public static final char[] keypadChars = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9".toCharArray();
	/**
	 * There is one paragraph per language with no line break in it, so any splitting into lines
	 * has to come from wrapping at spaces to a width.
	 */
	public static final String[] introText = {
		"The stage is set and the crowd is waiting. Play to the beat in three modes, climb the career and write your name in the rankings.",
		"La sc\u00e8ne est pr\u00eate et le public attend. Jouez en rythme dans trois modes, montez en carri\u00e8re et inscrivez votre nom au classement.",
		"Die B\u00fchne steht, das Publikum wartet. Spiel im Takt in drei Modi, steig in der Karriere auf und trag dich in die Bestenliste ein.",
		"Il palco \u00e8 pronto e il pubblico aspetta. Suona a tempo in tre modalit\u00e0, scala la carriera e scrivi il tuo nome in classifica.",
		"El escenario est\u00e1 listo y el p\u00fablico espera. Toca al ritmo en tres modos, sube en tu carrera y pon tu nombre en la clasificaci\u00f3n."
	};
	/**
	 * This and the single-dimension tables below hold exactly one string per language, indexed by
	 * the language alone.
	 */
	public static final String[] continueText = {"Press OK to continue", "OK pour continuer", "OK zum Fortfahren", "OK per continuare", "OK para continuar"};
	/**
	 * The question is answered with yesText and noText below, in the same language.
	 */
	public static final String[] enableSoundText = {"Enable sound?", "Activer le son ?", "Ton einschalten?", "Attivare il suono?", "\u00bfActivar sonido?"};
	public static final String[] yesText = {"Yes", "Oui", "Ja", "S\u00ec", "S\u00ed"};
	public static final String[] noText = {"No", "Non", "Nein", "No", "No"};
	/**
	 * There are five entries, one per language, like every table in this class.
	 */
	public static final String[] pressAnyKeyText = {"Press any key", "Appuyez sur une touche", "Beliebige Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla"};
	/**
	 * There is one string per language and no progress part, so the text itself never changes
	 * while loading goes on.
	 */
	public static final String[] loadingText = {"Loading...", "Chargement...", "Laden...", "Caricamento...", "Cargando..."};
	/**
	 * Each text names OK as the key to go on, and so does continueText.
	 */
	public static final String[] pauseText = {"Paused. Press OK to go on.", "Pause. OK pour reprendre.", "Pause. OK zum Weiterspielen.", "Pausa. OK per riprendere.", "Pausa. OK para seguir."};
	/**
	 * soundOnText and soundOffText below are the two values shown under this title.
	 */
	public static final String[] soundTitle = {"Sound", "Son", "Ton", "Suono", "Sonido"};
	/**
	 * The Spanish pair of sound values reuses Sí and No, the same words as yesText and noText.
	 */
	public static final String[] soundOnText = {"On", "Activ\u00e9", "An", "Attivo", "S\u00ed"};
	/**
	 * This is the off value under soundTitle. Its Spanish entry is the same word as the Spanish
	 * noText.
	 */
	public static final String[] soundOffText = {"Off", "D\u00e9sactiv\u00e9", "Aus", "Spento", "No"};
	/**
	 * Each text names the digit keys per mode. KeyMapper turns key codes 48 to 57 into actions 10
	 * to 19, so the 5 named here arrives as action 15 and the 0 as action 10.
	 */
	public static final String[] helpText = {
		"Lane mode: press 4, 5, 6 as notes meet the line. Track mode: press 5 or fire when the cursor covers a note. Tap mode: press 2, 4, 6 by colour. Hold long notes to their end. Press 0 with a full gauge for fever: double points for 15 seconds. Left soft key: menu.",
		"Couloirs : 4, 5, 6 quand la note touche la ligne. Piste : 5 quand le curseur couvre une note. Cible : 2, 4, 6 selon la couleur. Tenez les notes longues. Jauge pleine : 0 pour la fi\u00e8vre, points doubl\u00e9s 15 s. Touche gauche : menu.",
		"Bahnen: 4, 5, 6, wenn die Note die Linie trifft. Spur: 5, wenn der Cursor eine Note deckt. Ziel: 2, 4, 6 nach Farbe. Lange Noten halten. Volle Leiste: 0 f\u00fcr Fieber, doppelte Punkte 15 s. Linke Taste: Men\u00fc.",
		"Corsie: 4, 5, 6 quando la nota tocca la linea. Traccia: 5 quando il cursore copre una nota. Bersaglio: 2, 4, 6 secondo il colore. Tieni le note lunghe. Barra piena: 0 per la febbre, punti doppi 15 s. Tasto sinistro: menu.",
		"Carriles: 4, 5, 6 cuando la nota toca la l\u00ednea. Pista: 5 cuando el cursor cubre una nota. Diana: 2, 4, 6 seg\u00fan el color. Mant\u00e9n las notas largas. Barra llena: 0 para la fiebre, puntos dobles 15 s. Tecla izquierda: men\u00fa."
	};
	/**
	 * There is one line per language, with no line break.
	 */
	public static final String[] aboutText = {
		"A rhythm game for MIDP 2.0 handsets. Version 1.0.",
		"Un jeu de rythme pour mobiles MIDP 2.0. Version 1.0.",
		"Ein Rhythmusspiel f\u00fcr MIDP-2.0-Handys. Version 1.0.",
		"Un gioco musicale per cellulari MIDP 2.0. Versione 1.0.",
		"Un juego de ritmo para m\u00f3viles MIDP 2.0. Versi\u00f3n 1.0."
	};
	/**
	 * The career tests expect names of at most five letters typed by multi-tap. This text names
	 * the step but not the limit.
	 */
	public static final String[] newCareerText = {"New career: enter your name", "Nouvelle carri\u00e8re : votre nom", "Neue Karriere: dein Name", "Nuova carriera: il tuo nome", "Nueva carrera: tu nombre"};
	/**
	 * enterNamePrompt below is the label in front of the typed name, and this is the title above
	 * it.
	 */
	public static final String[] enterNameTitle = {"Enter your name", "Entrez votre nom", "Namen eingeben", "Inserisci il nome", "Escribe tu nombre"};
	public static final String[] enterNamePrompt = {"Your name:", "Votre nom :", "Dein Name:", "Il tuo nome:", "Tu nombre:"};
	/**
	 * There is one short question per language. It is kept apart from exitPrompt, which asks about
	 * quitting the game.
	 */
	public static final String[] confirmText = {"Are you sure?", "Confirmer ?", "Sicher?", "Confermi?", "\u00bfSeguro?"};
	public static final String[] exitPrompt = {"Quit the game?", "Quitter le jeu ?", "Spiel beenden?", "Uscire dal gioco?", "\u00bfSalir del juego?"};
	/**
	 * There is one text per language. rankMessage holds the other case, where a place number goes
	 * between its two parts.
	 */
	public static final String[] noRankText = {"No new record.", "Pas de record.", "Kein neuer Rekord.", "Nessun record.", "Sin r\u00e9cord."};
	/**
	 * This text is about levels, the careerLevelNames entries. stageUnlockedText below is about
	 * songs.
	 */
	public static final String[] levelUnlockedText = {"A new level is unlocked!", "Nouveau niveau d\u00e9bloqu\u00e9 !", "Neue Stufe freigeschaltet!", "Nuovo livello sbloccato!", "\u00a1Nuevo nivel desbloqueado!"};
	/**
	 * The songs named in stageMenuItems are the same in every language, so only this message is
	 * translated.
	 */
	public static final String[] stageUnlockedText = {"New songs are unlocked!", "Nouvelles chansons d\u00e9bloqu\u00e9es !", "Neue Lieder freigeschaltet!", "Nuove canzoni sbloccate!", "\u00a1Nuevas canciones desbloqueadas!"};
	/**
	 * These short labels, like those below, are one word per language. The English and French
	 * entries of okLabel are identical.
	 */
	public static final String[] nextLabel = {"Next", "Suite", "Weiter", "Avanti", "Seguir"};
	public static final String[] extraLabel = {"More", "Plus", "Mehr", "Altro", "M\u00e1s"};
	public static final String[] okLabel = {"OK", "OK", "OK", "OK", "OK"};
	public static final String[] menuLabel = {"Menu", "Menu", "Men\u00fc", "Menu", "Men\u00fa"};
	/**
	 * There is one label per language, each a single word.
	 */
	public static final String[] finishLabel = {"Finish", "Terminer", "Fertig", "Fine", "Terminar"};
	/**
	 * There is one label per language. In the tests, name entry removes a letter on CLEAR and on
	 * SOFT_RIGHT.
	 */
	public static final String[] deleteLabel = {"Delete", "Effacer", "L\u00f6schen", "Cancella", "Borrar"};
	/**
	 * Judgement and status texts are all written in capitals. perfectText, goodText and missText
	 * match the Perfect, Nice and Miss rows of resultLabels.
	 */
	public static final String[] readyText = {"READY", "PR\u00caT", "BEREIT", "PRONTI", "LISTOS"};
	public static final String[] perfectText = {"PERFECT", "PARFAIT", "PERFEKT", "PERFETTO", "PERFECTO"};
	/**
	 * This is the nice judgement, so the English text reads NICE rather than GOOD. The Spanish
	 * BIEN is the same word as the Spanish Nice row of resultLabels.
	 */
	public static final String[] goodText = {"NICE", "BIEN", "GUT", "BENE", "BIEN"};
	public static final String[] missText = {"MISS", "RAT\u00c9", "DANEBEN", "MANCATO", "FALLO"};
	/**
	 * There is one text per language. Only the Spanish entry has an opening exclamation mark.
	 */
	public static final String[] comboText = {"COMBO!", "COMBO !", "KOMBO!", "COMBO!", "\u00a1COMBO!"};
	/**
	 * Each language names key 0. KeyMapper turns its key code, 48, into action 10.
	 */
	public static final String[] feverText = {"FEVER! Press 0", "FI\u00c8VRE ! 0", "FIEBER! 0", "FEBBRE! 0", "\u00a1FIEBRE! 0"};
}
