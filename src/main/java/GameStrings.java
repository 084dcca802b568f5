/**
 * Holds the game's display text as public static tables of lines, with empty strings acting as
 * blank spacer lines. The briefing table has eleven rows, and rows 0, 2, 5, 7 and 9 are empty. The
 * controls help has two pages, each opening with a blank line. The second end-credits page repeats
 * the about lines and both credit teams between runs of blank lines. The prompt arrays put the
 * question lines first and the answers last, so quitPrompt holds one opening line, two alternative
 * endings, and then its two answers at indexes three and four.
 */
public class GameStrings {

    // ===================== RANK NAMES =====================
    public static final String[] rankNames = {
        "Sergeant",
        "Captain",
        "Major",
        "Colonel",
        "General"
    };

    // ===================== BRIEFINGS =====================
    public static final String[][] briefingLines = {
        {},
        {
            "I've detected a",
            "huge bomber in",
            "front of you.",
            "Try to shoot the",
            "M-guns first!"
        },
        {},
        {
            "The Russian navy",
            "has a",
            "secret U-boat!",
            "Try to stay away",
            "from its turrets..."
        },
        {
            "We're now in an ice",
            "canyon...",
            "Avoid the icebergs",
            "and don't crash",
            "your plane!"
        },
        {},
        {
            "Beware! A big",
            "bomber approaches...",
            "His offensive power",
            "is really huge!"
        },
        {},
        {
            "This is the entrance",
            "to their secret base.",
            "We must now destroy",
            "the guardian!"
        },
        {},
        {
            "The final fight",
            "awaits! I know this",
            "boss has a weak",
            "point! ...Good luck!"
        }
    };

    // ===================== CONTROLS HELP =====================
    public static final String[][] controlsHelp = {
        {
            "", "Key 5, Pad:", "Fire", "Keep pressed", "to charge beam", "",
            "Left soft key,", "0 keys:", "Mega-bomb"
        },
        {
            "", "Right soft key:", "Select in Menu",
            "Pause in Game", "", "Pad,", "2,4,6,8 keys,",
            "1,3,7,9 keys:", "Plane movements"
        }
    };

    // ===================== END CREDITS =====================
    // Page 0 = end screen congratulation
    // Page 1 = credits screen lines
    // Blank lines ("") are used for spacing
    public static final String[][] endCredits = {
        // Page 0: Congratulations
        {
            "Congratulations!", "", "",
            "You've destroyed", "the Russian",
            "army's secret",
            "weapons, and the",
            "battle is won!!",
            "You're A1, pilot!",
            "You're top of the",
            "tree!"
        },
        // Page 1: Credits
        {
            "", "", "", "", "", "", "", "", "", "", "", "", "", // blank
            "*** CREDITS ***",
            "",
            "Assault Wings 1944",
            "Version 1.0.2",
            "",
            "Copyright 2004",
            "Skyline Games Inc",
            "",
            "Info and support",
            "www.skylinegames.example",
            "support-",
            "@skylinegames.example",
            "",
            "Original Palm Team:",
            "",
            "Code",
            "Alex Martin",
            "",
            "Game Design",
            "Blake Foster",
            "",
            "Graphic Design",
            "Casey Reed",
            "",
            "Sound Design",
            "Dana Brooks",
            "",
            "Producer",
            "Casey Reed",
            "",
            "Port Team:",
            "Skyline Port Studio",
            "",
            "Studio Manager",
            "Evan Hale",
            "",
            "Producer",
            "Frances Lowe",
            "",
            "Developer",
            "Glen Parker",
            "",
            "Graphic",
            "Harper Quinn",
            "",
            "QA Manager",
            "Ivy Stone",
            "",
            "QA Lead",
            "Jordan Ellis-",
            "Kai West",
            "Lane Porter",
            "",
            "Quality Assurance",
            "Mia Turner",
            "Noel Avery-",
            "Sloane",
            "", "", "", "", "", "", "", "", "", "",
            "*** THE END ***",
            "", "", "", "", "", ""
        }
    };

    // ===================== ABOUT STRINGS =====================
    public static final String[] aboutLines = {
        "Assault Wings 1944",
        "Version 1.0.2",
        "",
        "Copyright 2004",
        "Skyline Games Inc",
        "",
        "Info and support",
        "www.skylinegames.example",
        "support-",
        "@skylinegames.example"
    };

    // Credit team sections
    public static final String[][] creditTeams = {
        // Team 1: Original Palm Team
        {
            "Original Palm Team:",
            "",
            "Code",
            "Alex Martin",
            "",
            "Game Design",
            "Blake Foster",
            "",
            "Graphic Design",
            "Casey Reed",
            "",
            "Sound Design",
            "Dana Brooks",
            "",
            "Producer",
            "Casey Reed",
            ""
        },
        // Team 2: Port Team
        {
            "Port Team:",
            "Skyline Port Studio",
            "",
            "Studio Manager",
            "Evan Hale",
            "",
            "Producer",
            "Frances Lowe",
            "",
            "Developer",
            "Glen Parker",
            "",
            "Graphic",
            "Harper Quinn",
            "",
            "QA Manager",
            "Ivy Stone",
            "",
            "QA Lead",
            "Jordan Ellis-",
            "Kai West",
            "Lane Porter",
            "",
            "Quality Assurance",
            "Mia Turner",
            "Noel Avery-",
            "Sloane"
        }
    };

    // ===================== MENU LABELS =====================
    // Main menu items
    public static final String[] mainMenuItems = {
        "START",
        "CONTROLS",
        "SOUND ",
        "AUTOFIRE ",
        "",          // blank/spacer
        "HIGH SCORES",
        "ABOUT",
        "QUIT GAME",
        "GET MORE GAMES["
    };

    // Toggle labels
    public static final String[] onOffLabels = {
        "ON",
        "OFF"
    };

    // Pause menu items
    public static final String[] pauseMenuItems = {
        "RESUME",
        "CONTROLS",
        "SOUND ",
        "AUTOFIRE ",
        "",
        "BACK TO MENU",
        "QUIT GAME"
    };

    // Screen titles and messages
    public static final String[] stageMessages = {
        "GET READY !!",
        "GAME OVER",
        "STAGE",
        "PAUSE",
        "HALL OF FAME",
        "OPTIONS",
        "CONTROLS",
        "ABOUT"
    };

    // Quit confirmation questions
    public static final String[] quitPrompt = {
        "Do you want to",
        "quit game?",
        "quit to main menu?",
        "Yes",
        "No"
    };

    // Sound confirmation questions
    public static final String[] soundPrompt = {
        "Do you want to",
        "enable sound?",
        "Yes",
        "No"
    };

    /**
     * This is the only non-final member, so it can change at run time, and it starts true. Sib's
     * pause handling reads GameCanvas.soundEnabled instead, so changing this field alone does not
     * affect that check.
     */
    public static boolean soundEnabled = true;
}
