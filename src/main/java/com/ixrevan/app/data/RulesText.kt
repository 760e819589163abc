package com.ixrevan.app.data

/** In-game rules. */
val GAME_RULES: List<LegalSection> = listOf(
    LegalSection(
        "The goal",
        "Pot balls to score points. When all the balls are gone from the table, the player with more points wins.\n\n" +
            "There are 15 balls. Any ball counts. You do not have to call your shot."
    ),
    LegalSection(
        "Points",
        "Every ball is worth 1 point.\n" +
            "The black 8-ball is worth 2 points."
    ),
    LegalSection(
        "Your turn",
        "You hit the white ball.\n" +
            "• If you pot a ball, you get the points and you play again.\n" +
            "• If you do not pot anything, your turn ends and it is your opponent's turn."
    ),
    LegalSection(
        "Fouls",
        "It is a foul if:\n" +
            "• you pot the white ball, or\n" +
            "• the white ball hits nothing.\n\n" +
            "When you foul:\n" +
            "• You score nothing for that shot.\n" +
            "• Any balls you potted go back on the table.\n" +
            "• If you have points, you lose 1 point.\n" +
            "• If you have 0 points, your opponent gets +1.\n" +
            "• It is your opponent's turn.\n\n" +
            "Small exception: if you pot the white ball and also pot a normal ball (not the 8) in the same shot, you do not lose a point. But if you have 0 points, your opponent still gets +1."
    ),
    LegalSection(
        "After the white ball is potted",
        "Your opponent can place the white ball anywhere on the table. " +
            "On the very first shot of the game, it must be placed on the starting line."
    ),
    LegalSection(
        "End of the game",
        "The game ends when there are no balls left on the table. The player with more points wins."
    ),
    LegalSection(
        "If the scores are tied",
        "It is sudden death. The 8-ball goes back on the table. Whoever pots it scores 2 points and wins."
    ),
    LegalSection("Giving up", "If you forfeit, your opponent wins the match."),
    LegalSection(
        "Stakes and fees",
        "Before the match, both players put in the same amount of coins. The winner gets both " +
            "stakes, minus a small service fee. If a match is cancelled, both players get their coins back."
    )
)
