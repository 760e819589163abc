/*
 * Holds the app's legal copy as data: two ordered lists of titled sections, one for the privacy
 * policy and one for the terms of use, plus a revision label and a support contact address. Each
 * entry pairs a numbered heading with a body string. Inside a body, a blank line ("\n\n")
 * separates paragraphs, and "\n" followed by a bullet character separates list items, so whatever
 * renders a section must keep line breaks. The contact constant is interpolated into the final
 * section of both lists. Several bodies cite other sections by number, so list order, heading
 * numbers and in-text references must be kept in step by hand.
 */
package com.ixrevan.app.data

/**
 * Display text for the revision label. It is kept as plain prose, not a parsed date, so nothing
 * here checks its format or compares it. Both lists share this one label, so revising either
 * document means updating it for both. Privacy section 11 says a "Last updated" date shows when
 * the policy changed, but nothing in this file ties that wording to this value. Because it is a
 * const val, its value is inlined into code compiled against it, so other modules see a change
 * only after they are rebuilt.
 */
const val LEGAL_LAST_UPDATED = "October 15, 2026"

/**
 * Contact address used by string templates in the last section of each list (privacy section 12
 * and terms section 17). Those bodies are built once, when this file's top-level values are first
 * initialised, so the address is fixed for the life of the process. Other bodies do not embed this
 * value. Terms section 3 mentions "the support email" in words, and privacy section 8 points to
 * section 12 by number, so changing the address needs no edit there, but renumbering the contact
 * sections does.
 */
const val SUPPORT_EMAIL = "support@playwin.example"

/**
 * Privacy policy sections in display order. Each heading already carries its number, so the list
 * index plays no part in numbering, and an entry that is moved or inserted must be renumbered by
 * hand. For example, adding a section after "3." means renaming headings 4–12 to 5–13. It also
 * means updating "see section 4" in section 2 and "the email in section 12" in section 8, which
 * would otherwise point at the wrong text. Bodies are joined with + across lines, so each fragment
 * must end with its trailing space or newline, or words run together.
 */
val PRIVACY_POLICY: List<LegalSection> = listOf(
    LegalSection(
        "1. Introduction",
        "PlayWin Snooker (\"PlayWin\", \"we\", \"us\") is a mobile and web app where adult players " +
            "challenge each other to snooker matches and stake in-app coins on the result. This Privacy " +
            "Policy explains what personal data we collect, why we collect it, how we protect it, and " +
            "the choices and rights you have.\n\n" +
            "We operate from Nigeria and handle personal data in line with the Nigeria Data Protection " +
            "Act 2023 and other applicable Nigerian law. By creating an account you confirm that you have " +
            "read this policy."
    ),
    LegalSection(
        "2. Information We Collect",
        "Account information: username, email address, country, and your password (stored only in " +
            "securely hashed form by our authentication provider).\n\n" +
            "Wallet and payment information: your coin balance, deposits, stakes, payouts, refunds, " +
            "withdrawal requests, and the bank name, account number and account name you provide for " +
            "withdrawals.\n\n" +
            "Match activity: challenges you send and receive, matches you play, scores, results, " +
            "forfeits, disputes, and ratings or comments you give or receive.\n\n" +
            "Device and usage information: your push notification token, the time you were last active, " +
            "and basic technical logs needed to keep the service running and secure.\n\n" +
            "We do not collect or store your debit or credit card details. Card and bank payments are " +
            "handled by our payment provider (see section 4)."
    ),
    LegalSection(
        "3. How We Use Your Information",
        "We use your information to:\n" +
            "• create and secure your account and verify your email;\n" +
            "• run challenges and matches, and record scores and results;\n" +
            "• hold stakes, pay out winnings, issue refunds and process withdrawals;\n" +
            "• show your username, country and ratings to other players;\n" +
            "• send notifications about challenges, matches and your wallet;\n" +
            "• detect and prevent fraud, cheating, multiple accounts and abuse;\n" +
            "• resolve disputes and respond to support requests;\n" +
            "• meet our legal and regulatory obligations; and\n" +
            "• improve the reliability and safety of the app.\n\n" +
            "We process your data because it is necessary to provide the service you signed up for, to " +
            "meet legal obligations, for our legitimate interests in keeping the platform safe and fair, " +
            "and, where required, with your consent."
    ),
    LegalSection(
        "4. Payments and Paystack",
        "Deposits and withdrawals are processed by Paystack, a third-party payment provider. When you " +
            "fund your wallet, you are taken through Paystack's secure payment process and Paystack " +
            "collects and processes your payment details under its own privacy policy. We receive only " +
            "the information needed to confirm your payment, such as the payment reference, amount and " +
            "status.\n\n" +
            "For withdrawals, we use the bank details you provide to send funds to your account through " +
            "our payment provider. Please make sure these details are correct and belong to you."
    ),
    LegalSection(
        "5. Who We Share Information With",
        "We do not sell your personal data. We share it only as follows:\n" +
            "• Other players: your username, country, avatar, match record and ratings are visible to " +
            "other players.\n" +
            "• Service providers: companies that help us operate the app, including cloud hosting and " +
            "database services (Supabase), email delivery (Resend), push notifications, and payments " +
            "(Paystack). They may only use your data to provide services to us.\n" +
            "• Legal and safety: where required by law, a court order or a lawful request from a " +
            "competent authority, or where necessary to prevent fraud, protect our users, or enforce " +
            "our Terms of Use.\n" +
            "• Business changes: if the business is reorganised or transferred, your data may be " +
            "transferred to the successor, who must continue to protect it under this policy."
    ),
    LegalSection(
        "6. Security and International Transfers",
        "We use reasonable technical and organisational measures to protect your data, including " +
            "encrypted connections, hashed passwords, access controls and row-level security on our " +
            "database. No system is completely secure, so please keep your password private and use a " +
            "unique one.\n\n" +
            "Some of our service providers store or process data outside Nigeria. Where this happens, we " +
            "take steps to ensure your data is protected to a standard that is adequate under applicable " +
            "law."
    ),
    LegalSection(
        "7. How Long We Keep Your Data",
        "We keep your account data for as long as your account is active. When you delete your account, " +
            "we remove or anonymise your personal profile. We may keep transaction, wallet and dispute " +
            "records for as long as needed to meet financial, tax, anti-fraud and legal requirements, and " +
            "to resolve any outstanding claims."
    ),
    LegalSection(
        "8. Your Rights",
        "Subject to applicable law, you have the right to:\n" +
            "• access the personal data we hold about you;\n" +
            "• correct inaccurate or incomplete data;\n" +
            "• request deletion of your data and account;\n" +
            "• object to or restrict certain processing;\n" +
            "• withdraw consent where we rely on it, without affecting earlier processing; and\n" +
            "• receive a copy of your data in a commonly used format.\n\n" +
            "To exercise these rights, contact us at the email in section 12. We may need to verify your " +
            "identity first. You may also lodge a complaint with the Nigeria Data Protection Commission."
    ),
    LegalSection(
        "9. Age Restriction",
        "PlayWin is for adults only. You must be at least 18 years old to create an account. We do not " +
            "knowingly collect data from anyone under 18. If we learn that an account belongs to a " +
            "person under 18, we will close it and delete the associated data, subject to legal " +
            "record-keeping requirements. If you believe a minor is using the app, please contact us."
    ),
    LegalSection(
        "10. Push Notifications",
        "With your permission, we send push notifications about challenges, matches and wallet activity. " +
            "We store a device token for this purpose. You can turn notifications off at any time in " +
            "your phone's settings."
    ),
    LegalSection(
        "11. Changes to This Policy",
        "We may update this policy from time to time. If we make important changes, we will notify you " +
            "in the app or by email. The \"Last updated\" date shows when it was last revised. " +
            "Continued use of the app after an update means you accept the updated policy."
    ),
    LegalSection(
        "12. Contact Us",
        "For privacy questions or requests, email us at $SUPPORT_EMAIL."
    )
)

/**
 * Terms of use sections, built the same way as the privacy list, with headings numbered 1 to 17 by
 * hand. Section 1 names the privacy policy by title rather than number, so that reference survives
 * reordering; section 17 depends on SUPPORT_EMAIL through its template. The wording describes
 * stakes, locking, fees, disputes, refunds and withdrawals, but this file only holds that text and
 * enforces none of it. The text stays accurate only if it is kept in step with the app's behaviour
 * by hand. Exposed as a read-only List, so callers cannot add or remove sections through it.
 */
val TERMS_OF_USE: List<LegalSection> = listOf(
    LegalSection(
        "1. Acceptance of These Terms",
        "These Terms of Use (\"Terms\") form a binding agreement between you and PlayWin Snooker " +
            "(\"PlayWin\", \"we\", \"us\"). By creating an account or using the app you agree to these " +
            "Terms and to our Privacy Policy. If you do not agree, do not use the app."
    ),
    LegalSection(
        "2. Eligibility",
        "You may use PlayWin only if:\n" +
            "• you are at least 18 years old;\n" +
            "• you have the legal capacity to enter into a binding agreement;\n" +
            "• playing skill-based games for stakes is lawful where you live and you are not " +
            "prohibited from doing so; and\n" +
            "• you are not already suspended or banned from PlayWin.\n\n" +
            "You are responsible for making sure your use of the app complies with the laws that " +
            "apply to you."
    ),
    LegalSection(
        "3. Your Account",
        "You must give accurate information and keep it up to date. You may hold only one account. " +
            "Keep your password confidential; you are responsible for all activity on your account. " +
            "Tell us immediately at the support email if you suspect unauthorised access. We may " +
            "require a verification code sent to your email to sign you in or confirm sensitive actions."
    ),
    LegalSection(
        "4. How PlayWin Works",
        "PlayWin lets players challenge one another to snooker matches. Both players agree to a stake " +
            "in coins before a match begins. The stake of each player is locked from their wallet when " +
            "the match starts. The winner receives the combined stakes less our service fee. " +
            "PlayWin is a platform that connects players. We are not a party to the match between " +
            "players, and the result depends on the players' own skill."
    ),
    LegalSection(
        "5. Wallet, Deposits and Withdrawals",
        "Coins are an in-app balance used to stake in matches. Your wallet is not a bank account, does " +
            "not earn interest, and is not a deposit product.\n\n" +
            "Deposits: you can add funds by paying through Paystack. Coins are credited once the payment " +
            "is confirmed. Only fund your wallet with an amount you are prepared to play with.\n\n" +
            "Withdrawals: you can request a withdrawal of your available balance to a bank account in " +
            "your own name. Withdrawals are processed through our payment provider, may be subject to " +
            "minimum amounts, verification and security checks, and may take longer because of delays " +
            "at banks or payment providers. If a transfer fails, the amount is returned to your wallet. " +
            "You are responsible for entering correct bank details. We are not responsible for losses " +
            "caused by incorrect details you provide.\n\n" +
            "Funds in an active match, or under review for fraud or a dispute, cannot be withdrawn until " +
            "the matter is resolved."
    ),
    LegalSection(
        "6. Fees",
        "We deduct a service fee (house cut) from the prize pool of each completed match. The current " +
            "minimum stake and the fee percentage are shown in the app before you confirm a challenge. " +
            "We may change them for future matches, and any change will not affect matches already started."
    ),
    LegalSection(
        "7. Match Results and Disputes",
        "After a match, players report the winner. If both reports agree, the match is completed and " +
            "the winner is paid. If the reports disagree, the match is marked as disputed and our team " +
            "will review it. We may ask for evidence, and our decision on a disputed match is final. " +
            "Funds in a disputed match stay locked until we decide.\n\n" +
            "Where a result cannot be determined, we may cancel the match and refund both stakes."
    ),
    LegalSection(
        "8. Forfeits and Cancelled Matches",
        "If a player forfeits, leaves a match, or does not take part, the other player may be declared " +
            "the winner. If a match is cancelled by us, for example because of a technical problem, both " +
            "players are refunded their full stakes. Refunds are shown in your wallet history."
    ),
    LegalSection(
        "9. Fair Play and Prohibited Conduct",
        "You must not:\n" +
            "• cheat, collude with an opponent, or manipulate results or ratings;\n" +
            "• create or use multiple accounts, or use another person's account;\n" +
            "• use bots, scripts, or any unauthorised tool or exploit;\n" +
            "• use stolen cards, accounts or funds, or launder money through the app;\n" +
            "• harass, threaten or abuse other players;\n" +
            "• impersonate anyone or give false information;\n" +
            "• attempt to hack, disrupt or reverse engineer the app; or\n" +
            "• use the app for any unlawful purpose.\n\n" +
            "If we find or reasonably suspect a breach, we may cancel matches, withhold or reverse " +
            "winnings, freeze the wallet, suspend or close the account, and report the matter to the " +
            "authorities where appropriate."
    ),
    LegalSection(
        "10. Responsible Play",
        "Playing for stakes involves a risk of losing money. Only stake what you can afford to lose, " +
            "and never use money you need for essentials. If playing stops being fun or you feel it is " +
            "becoming a problem, stop playing and contact us. We may limit or close an account where " +
            "we are concerned about your wellbeing."
    ),
    LegalSection(
        "11. Ratings and User Content",
        "Players can rate each other and leave comments. You are responsible for what you post. " +
            "Content must be honest, lawful and respectful. You give us permission to display it in the " +
            "app. We may remove content that breaks these Terms."
    ),
    LegalSection(
        "12. Suspension and Termination",
        "You can close your account at any time by contacting us, after withdrawing your available " +
            "balance. We may suspend or close your account, with or without notice, if you break these " +
            "Terms, if we are required to by law, or to protect the platform and other players. Where " +
            "an account is closed in good standing, we will pay out your remaining available balance, " +
            "less any amounts owed."
    ),
    LegalSection(
        "13. Availability and Disclaimers",
        "We aim to keep PlayWin available but do not promise that it will be uninterrupted or " +
            "error-free. The app is provided \"as is\" and \"as available\". We are not responsible " +
            "for delays or failures caused by your device, network, bank, or third-party providers."
    ),
    LegalSection(
        "14. Limitation of Liability",
        "To the fullest extent permitted by law, PlayWin is not liable for indirect or consequential " +
            "losses, loss of profit, or losses from your stakes and match outcomes. Our total liability " +
            "to you for any claim related to the app is limited to the amount in your wallet at the " +
            "time of the claim. Nothing in these Terms excludes liability that cannot be excluded " +
            "under Nigerian law."
    ),
    LegalSection(
        "15. Governing Law and Disputes",
        "These Terms are governed by the laws of the Federal Republic of Nigeria. Please contact us " +
            "first so that we can try to resolve any complaint informally. If we cannot, the courts of " +
            "Nigeria have jurisdiction, unless the law gives you the right to bring a claim elsewhere."
    ),
    LegalSection(
        "16. Changes to These Terms",
        "We may update these Terms from time to time. If we make important changes, we will notify " +
            "you in the app or by email. Continuing to use PlayWin after the changes take effect " +
            "means you accept them."
    ),
    LegalSection(
        "17. Contact",
        "Questions about these Terms can be sent to $SUPPORT_EMAIL."
    )
)
