/*
 * Builds fixed seed data for the workshop: twelve supplier orders, one or more in each order
 * status, plus an initial stock of plates and an initial stock of threaded rods and nuts. The
 * three public functions build new lists on every call, so callers may change what they receive
 * without affecting later calls. Orders are built through two private helpers that derive ids from
 * a number and copy the supplier's name, contact and address onto each order. Validation records
 * are chained copies, so an order at a later status carries every earlier approval step as well as
 * its own.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.model.TigeEcrouItem
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.model.ValidationCommande

/**
 * A singleton with no state of its own. It only holds builder functions, so nothing is cached
 * between calls and calling any function twice yields equal but separate lists.
 */
object SampleData {

    /** Fournisseur récurrent : nom, contact et adresse repris sur ses commandes. */
    private class Fourn(
        val nom: String,
        val contact: ContactFournisseur,
        val adresse: String,
    )

    /**
     * Assembles one supplier order and derives both its id and its visible number from the same n.
     * For example, n = 19155 gives id "cf-19155" and numero 19155, so two orders built with the
     * same n would collide on id. Name, contact and address always come from the supplier value,
     * so every order placed with the same supplier shares that supplier's contact object. When
     * omitted, affaire is empty, affectation is "Stock atelier" and validation is a default
     * ValidationCommande(). Callers pass affaire and affectation by position after the line list.
     */
    private fun commandeFournisseur(
        n: Int,
        fourn: Fourn,
        date: String,
        redacteur: String,
        statut: StatutCommandeFournisseur,
        lignes: List<LigneCommandeFournisseur>,
        affaire: String = "",
        affectation: String = "Stock atelier",
        validation: ValidationCommande = ValidationCommande(),
    ): CommandeFournisseur = CommandeFournisseur(
        id = "cf-$n",
        numero = n,
        fournisseur = fourn.nom,
        date = date,
        redacteur = redacteur,
        statut = statut,
        lignes = lignes,
        affaire = affaire,
        affectation = affectation,
        contact = fourn.contact,
        adresse = fourn.adresse,
        validation = validation,
    )

    /**
     * Builds one order line whose id is "cfl-" followed by n. For example, n = 2 gives "cfl-2".
     * The numbers used below run from 1 to 17 across all orders, so line ids are unique across the
     * whole sample and not just within one order. Remise defaults to 0.0 and is set only on the
     * second line of the first order.
     */
    private fun ligneCommande(
        n: Int,
        ref: String,
        des: String,
        qte: Double,
        pu: Double,
        remise: Double = 0.0,
    ) = LigneCommandeFournisseur(id = "cfl-$n", ref = ref, des = des, qte = qte, pu = pu, remise = remise)

    /**
     * Returns the orders newest first: numbers fall from 19155 to 19112 and dates move back in
     * step. The validation given to each order matches how far its status has progressed. Draft
     * and cancelled orders keep the empty default. The two orders awaiting verification get the
     * request stage only, the one awaiting approval adds the manager check, the approved one adds
     * the approver, and sent, received and booked orders get the full chain. Changing a status
     * here without changing its validation breaks that pairing.
     */
    fun commandesFournisseur(): List<CommandeFournisseur> {
        // Fournisseurs récurrents, avec leur contact et adresse.
        val aperam = Fourn(
            "Aperam Stainless",
            ContactFournisseur("M. Service Commercial", "commandes@aperam.example", "01 00 00 00 01"),
            "1 rue de l'Exemple\n00001 VILLE-A\nFRANCE",
        )
        /**
         * Each supplier value is reused by two or three orders below, so editing a contact or
         * address here changes all of those orders at once. This supplier backs one draft, one
         * sent order and the cancelled order.
         */
        val boulonnerie = Fourn(
            "Boulonnerie Calibrée",
            ContactFournisseur("Mme Roux", "adv@boulonnerie.example", "01 00 00 00 02"),
            "2 avenue de l'Exemple\n00002 VILLE-B\nFRANCE",
        )
        /**
         * Used by one order awaiting verification and one sent order, each with a single plate
         * line.
         */
        val industeel = Fourn(
            "Industeel",
            ContactFournisseur("Service ADV", "adv@industeel.example", "01 00 00 00 03"),
            "3 rue de l'Exemple\n00003 VILLE-C\nFRANCE",
        )
        /**
         * Used by one order awaiting verification and one received order, both made of nut and
         * threaded-rod lines.
         */
        val fixations = Fourn(
            "Fixations Normandie",
            ContactFournisseur("M. Faure", "contact@fixations.example", "01 00 00 00 04"),
            "ZA de l'Exemple\n00004 VILLE-D\nFRANCE",
        )
        /**
         * Used by the order awaiting approval and by one booked order, so it appears at both a
         * mid-chain and a final stage.
         */
        val outokumpu = Fourn(
            "Outokumpu",
            ContactFournisseur("Customer Service", "orders@outokumpu.example", "01 00 00 00 05"),
            "5 place de l'Exemple\n00005 VILLE-E\nFRANCE",
        )

        // Validations cumulées selon l'avancement du statut : demande, vérification
        // du gérant, approbation, envoi.
        val dem = ValidationCommande("03/11/2026 à 09:12")
        /**
         * Copies the request stage, keeping its timestamp and adding the manager's check and its
         * time. Because copy leaves every other field as it was, the request step is still present
         * in this record. Only the order awaiting approval uses this stage directly.
         */
        val ver = dem.copy(
            gerantVerif = "Louis Bernard",
            gerantVerifAt = "03/11/2026 à 10:40",
        )
        /**
         * Adds the approver on top of the manager check, so this record holds three filled steps.
         * It is attached only to the approved order, which is ready to send.
         */
        val app = ver.copy(
            approbateur = "Claire Petit",
            approbateurAt = "03/11/2026 à 11:05",
        )
        /**
         * Adds the last person and time to the approved chain. The same record is shared by every
         * sent, received and booked order, so these five orders carry identical validation data
         * regardless of their own dates.
         */
        val env = app.copy(
            receptionnaire = "Paul Girard",
            receptionnaireAt = "03/11/2026 à 14:20",
        )

        /**
         * Each entry passes the order number, supplier, date, author, status and lines by
         * position. The affaire and affectation strings follow, and are given only for the first
         * draft and for the order awaiting approval. Validation is passed by name because the
         * positional defaults before it are skipped. The second draft and the cancelled order pass
         * no validation, so they keep an empty ValidationCommande even though one of them is at a
         * terminal status.
         */
        return listOf(
            // 1. Brouillon libre
            commandeFournisseur(
                19155, aperam, "03/11/2026", "Paul Girard", StatutCommandeFournisseur.EN_REDACTION, listOf(
                    ligneCommande(1, "TOL-316L-10", "Tôle inox 316L ép. 10 mm 2000 X 1000", 4.0, 412.50),
                    ligneCommande(2, "TOL-316L-6", "Tôle inox 316L ép. 6 mm 2000 X 1000", 6.0, 268.00, remise = 5.0),
                ),
                "SITE CHIMIQUE NORD", "Affaire",
            ),
            // 2. Brouillon d'un autre rédacteur
            commandeFournisseur(
                19154, boulonnerie, "03/11/2026", "Louis Bernard", StatutCommandeFournisseur.EN_REDACTION, listOf(
                    ligneCommande(3, "E12-2H", "Ecrou M12 ASTM A194-2H", 500.0, 0.18),
                    ligneCommande(4, "T12-B7", "Tige filetée M12 ASTM A193-B7 L=1000", 120.0, 3.40),
                ),
            ),
            // 3. En attente vérification (pas encore vue par le gérant)
            commandeFournisseur(
                19152, industeel, "02/11/2026", "Paul Girard", StatutCommandeFournisseur.ATTENTE_VERIFICATION, listOf(
                    ligneCommande(5, "TOL-P265-12", "Tôle P265GH ép. 12 mm 2500 X 1250", 3.0, 356.00),
                ),
                validation = dem,
            ),
            // 4. En attente vérification (pas encore vue par le gérant)
            commandeFournisseur(
                19151, fixations, "02/11/2026", "Claire Petit", StatutCommandeFournisseur.ATTENTE_VERIFICATION, listOf(
                    ligneCommande(6, "E16-7L", "Ecrou M16 ASTM A194-7L", 300.0, 0.42),
                    ligneCommande(7, "T16-L7", "Tige filetée M16 ASTM A320-L7 L=1000", 60.0, 6.90),
                ),
                validation = dem,
            ),
            // 5. En attente approbation (déjà vue par le gérant, reste pour l'approbateur)
            commandeFournisseur(
                19149, outokumpu, "02/11/2026", "Louis Bernard", StatutCommandeFournisseur.ATTENTE_APPROBATION, listOf(
                    ligneCommande(8, "TOL-304L-8", "Tôle inox 304L ép. 8 mm 2000 X 1000", 5.0, 298.00),
                ),
                "SITE CHIMIQUE SUD", "Affaire",
                validation = ver,
            ),
            // 6. Approuvée (prête à envoyer, double validation faite)
            commandeFournisseur(
                19146, aperam, "30/10/2026", "Claire Petit", StatutCommandeFournisseur.APPROUVEE, listOf(
                    ligneCommande(9, "TOL-316L-4", "Tôle inox 316L ép. 4 mm 2000 X 1000", 10.0, 182.00),
                    ligneCommande(10, "PORT", "Frais de port", 1.0, 85.00),
                ),
                validation = app,
            ),
            // 7. Envoyée
            commandeFournisseur(
                19141, boulonnerie, "29/10/2026", "Paul Girard", StatutCommandeFournisseur.ENVOYEE, listOf(
                    ligneCommande(11, "E20-2H", "Ecrou M20 ASTM A194-2H", 400.0, 0.55),
                ),
                validation = env,
            ),
            // 8. Envoyée
            commandeFournisseur(
                19137, industeel, "27/10/2026", "Louis Bernard", StatutCommandeFournisseur.ENVOYEE, listOf(
                    ligneCommande(12, "TOL-P265-20", "Tôle P265GH ép. 20 mm 2500 X 1250", 2.0, 590.00),
                ),
                validation = env,
            ),
            // 9. Réceptionnée
            commandeFournisseur(
                19130, fixations, "22/10/2026", "Claire Petit", StatutCommandeFournisseur.RECEPTIONNEE, listOf(
                    ligneCommande(13, "T24-B16", "Tige filetée M24 ASTM A193-B16 L=1000", 40.0, 14.20),
                    ligneCommande(14, "E24-8", "Ecrou M24 ASTM A194-8", 160.0, 1.10),
                ),
                validation = env,
            ),
            // 10. Comptabilisée
            commandeFournisseur(
                19124, outokumpu, "15/10/2026", "Paul Girard", StatutCommandeFournisseur.COMPTABILISEE, listOf(
                    ligneCommande(15, "TOL-DUPLEX-6", "Tôle duplex 2205 ép. 6 mm 2000 X 1000", 3.0, 520.00),
                ),
                validation = env,
            ),
            // 11. Comptabilisée
            commandeFournisseur(
                19118, aperam, "08/10/2026", "Louis Bernard", StatutCommandeFournisseur.COMPTABILISEE, listOf(
                    ligneCommande(16, "TOL-316L-15", "Tôle inox 316L ép. 15 mm 2000 X 1000", 2.0, 640.00),
                ),
                validation = env,
            ),
            // 12. Annulée
            commandeFournisseur(
                19112, boulonnerie, "01/10/2026", "Claire Petit", StatutCommandeFournisseur.ANNULEE, listOf(
                    ligneCommande(17, "E10-2H", "Ecrou M10 ASTM A194-2H", 1000.0, 0.12),
                ),
            ),
        )
    }

    // Alimentation initiale du stock en tôles.
    fun initialToles(): List<ToleItem> = listOf(
        ToleItem(
            id = "tole-1", nature = "90G6-SR", bl = "14 651", dateArrivee = "05/02/2024",
            dateTraitement = "14/02/2024", certif = "64873F2", coulee = "7821N",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 90, quantite = 1, format = "2000 X 2500", surfaceUnit = 3600.0,
            surfaceTotale = 3600.0, poids = "8693", poidsUnit = 1480.0, prixUnit = 1.92,
            certifs = true, ackOk = true, outil3d = true, cn = true,
        ),
        ToleItem(
            id = "tole-2", nature = "90H4-SR", bl = "18 612", dateArrivee = "22/07/2026",
            dateTraitement = "31/07/2026", certif = "69889B2", coulee = "2315S",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 90, quantite = 2, format = "2000 X 3000", surfaceUnit = 4239.0,
            surfaceTotale = 8478.0, poids = "9412", poidsUnit = 1520.0, prixUnit = 1.98,
            certifs = false, ackOk = true, outil3d = true, cn = true,
        ),
        ToleItem(
            id = "tole-3", nature = "90H3-SR", bl = "18 285", dateArrivee = "05/05/2026",
            dateTraitement = "20/05/2026", certif = "70229B1", coulee = "6661S-1-1",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 90, quantite = 1, format = "2000 X 2500", surfaceUnit = 3600.0,
            surfaceTotale = 3600.0, poids = "9204", poidsUnit = 1490.0, prixUnit = 1.95,
            certifs = false, ackOk = true, outil3d = false, cn = true,
        ),
        ToleItem(
            id = "tole-4", nature = "90H2-SR", bl = "17 474", dateArrivee = "02/12/2025",
            dateTraitement = "17/12/2025", certif = "2037787", coulee = "FSAA290103A",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 90, quantite = 1, format = "1500 X 3000", surfaceUnit = 3179.0,
            surfaceTotale = 3179.0, poids = "8890", poidsUnit = 1450.0, prixUnit = 1.90,
            certifs = false, ackOk = true, outil3d = true, cn = false,
        ),
        ToleItem(
            id = "tole-5", nature = "SV25A7-SR", bl = "17 474", dateArrivee = "02/12/2025",
            dateTraitement = "17/12/2025", certif = "2045216", coulee = "FSAA710503A",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 25, quantite = 3, format = "2000 X 6000", surfaceUnit = 2355.0,
            surfaceTotale = 7065.0, poids = "8891", poidsUnit = 1280.0, prixUnit = 1.65,
            certifs = false, ackOk = true, outil3d = true, cn = true,
        ),
        ToleItem(
            id = "tole-6", nature = "SV20A3-SR", bl = "11 787", dateArrivee = "22/03/2022",
            dateTraitement = "24/03/2022", certif = "1112029", coulee = "22EP002575",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 20, quantite = 2, format = "1500 X 4000", surfaceUnit = 942.0,
            surfaceTotale = 1884.0, poids = "7154", poidsUnit = 1200.0, prixUnit = 1.55,
            certifs = true, ackOk = true, outil3d = false, cn = false,
        ),
        ToleItem(
            id = "tole-7", nature = "TUB4AA-SR", bl = "0", dateArrivee = "-",
            dateTraitement = "-", certif = "57633K", coulee = "17686/0/14",
            site = SiteImputation.SAINT_ROMAIN, reservationBl = null, reservationAffaire = null,
            epaisseur = 10, quantite = 1, format = "1500 X 3000", surfaceUnit = 353.0,
            surfaceTotale = 353.0, poids = "5012", poidsUnit = 1150.0, prixUnit = 1.48,
            certifs = false, ackOk = true, outil3d = true, cn = true,
        ),
    )

    // Alimentation initiale du stock en tiges filetées et écrous.
    fun initialTigesEcrous(): List<TigeEcrouItem> = listOf(
        // Écrous, qualité H2, diamètre 8
        TigeEcrouItem(
            id = "te-1", nature = "E08AM2H-SR", bl = "18 409", dateArrivee = "04/06/2026",
            dateCmd = "22/06/2026", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "8", lg = 1000, certif = "24351-20",
            coulee = "2201706", prixUnit = 0.10, type = "ECROUS",
        ),
        TigeEcrouItem(
            id = "te-2", nature = "E08AL2H-SR", bl = "15 892", dateArrivee = "10/12/2024",
            dateCmd = "20/12/2024", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "8", lg = 800, certif = "24351-20",
            coulee = "2201706", prixUnit = 0.10, type = "ECROUS",
        ),
        TigeEcrouItem(
            id = "te-3", nature = "E08AK2H-SR", bl = "13 082", dateArrivee = "20/01/2023",
            dateCmd = "30/01/2023", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "8", lg = 500, certif = "22104-18",
            coulee = "2104889", prixUnit = 0.12, type = "ECROUS",
        ),
        TigeEcrouItem(
            id = "te-4", nature = "E08AJ2H-SR", bl = "11 850", dateArrivee = "25/03/2022",
            dateCmd = "26/04/2022", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "8", lg = 600, certif = "19842-15",
            coulee = "1983021", prixUnit = 0.11, type = "ECROUS",
        ),
        // Tige filetée, qualité B7, diamètre 16
        TigeEcrouItem(
            id = "te-5", nature = "T16AAB7-SR", bl = "16 706", dateArrivee = "23/06/2025",
            dateCmd = "30/06/2025", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A193-B7",
            qualite = NuanceTigeEcrou.B7, diametreMm = "16", lg = 150, certif = "25102-11",
            coulee = "998241", prixUnit = 4.85, type = "TIGES",
        ),
        // Tige filetée, qualité B16, diamètre 20, site de Marseille
        TigeEcrouItem(
            id = "te-6", nature = "T20AAB16-MA", bl = "14 973", dateArrivee = "16/04/2024",
            dateCmd = "29/04/2024", site = SiteImputation.MARSEILLE, norme = "ASTM A193-B16",
            qualite = NuanceTigeEcrou.B16, diametreMm = "20", lg = 80, certif = "23901-08",
            coulee = "441829", prixUnit = 8.50, type = "TIGES",
        ),
        // Écrous, qualité H2, diamètre 10
        TigeEcrouItem(
            id = "te-7", nature = "E10BC2H-SR", bl = "18 968", dateArrivee = "28/09/2026",
            dateCmd = "02/10/2026", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "10", lg = 1200, certif = "25990-14",
            coulee = "2315891", prixUnit = 0.14, type = "ECROUS",
        ),
        TigeEcrouItem(
            id = "te-8", nature = "E10BB2H-SR", bl = "18 055", dateArrivee = "20/03/2026",
            dateCmd = "01/04/2026", site = SiteImputation.SAINT_ROMAIN, norme = "ASTM A194-2H rev 17a",
            qualite = NuanceTigeEcrou.H2, diametreMm = "10", lg = 950, certif = "25410-09",
            coulee = "2315891", prixUnit = 0.14, type = "ECROUS",
        ),
    )

}
