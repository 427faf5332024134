package com.jalsarix.db;

import com.jalsarix.global.types.Gender;

/**
 * @brief Class for calculation of consumed energy.
 *
 */
public class MatDbEnergyCalculator
{
    /**
     * Used only by calcWorkRate, in m/s².
     */
    private static final double EARTH_GRAVITY = 9.81;

    /**
     * K1 is added to the gradient, so even a gradient of 0 yields a nonzero weight term. K2
     * multiplies speed cubed.
     */
    private static final double K1 = 0.0053D;
    private static final double K2 = 0.185D;

    /**
     * Scales the summed power in calcWorkRate. Every skating estimate shifts proportionally with
     * it.
     */
    private static final double POWER_TO_WORKRATE = 6.0D;

    private static final double VO2ABS_TO_KCAL = 5.0D;  // 5.0 Kcal consumed for consuming 1L O2
    private static final double KCAL_TO_KJ = 4.184D;
    private static final double ML_TO_L = 0.001D;
    /**
     * Durations arrive in milliseconds, and this turns them into minutes, e.g. 1,800,000 ms
     * becomes 30 min.
     */
    private static final double MS_TO_MIN = 1.0D / 60000.0D; // from millisec (ms) to minute (min)

    private static final double VMPS_TO_VMPMIN = 60.0D;   // from m/s to m/min
    private static final double RESTING_VO2 = 3.5D;
    /**
     * MET-based branches multiply by this to get relative VO2 in ml per kg per minute.
     */
    private static final double MET_TO_VREL = 3.5D;

    /**
     * @brief Function for calculation of consumed energy based on workout header.
     *
     * @param workoutHeader         Workout to be used.
     * @param avgSpeedFlat          Not used.
     * @param userGender            Not used.
     * @param userAge               Not used.
     * @param userWeight            User weight to be used.
     * @return                      Consumed energy (kJ * 1000) or -1 in case of problem.
     */
    static public int getEnergy( MatDbWorkoutHeader workoutHeader, double avgSpeedFlat,
            Gender userGender, double userAge, double userWeight )
    {
        // -1 doubles as the failure marker and is returned unscaled. Any other result is
        // multiplied by 1000 before the int cast, which truncates toward zero.
        double energyKJ = -1.0D;

        // --- Checks first!
        if ( workoutHeader == null )                        // No workout
            return (int) energyKJ;

        // Only the exact value -1 counts as missing weight. Zero or negative weights still run
        // through the formulas.
        if ( userWeight == -1.0D )                          // No weight
            return (int) energyKJ;

        // --- Extract data from the workout object...
        int sport = workoutHeader.getSport();
        double dur_flat = workoutHeader.getDurationflat(); // Duration, flat
        double dur_climbing = workoutHeader.getDurationclimbing(); // Duration, climbing
        double dur_descent = workoutHeader.getDurationdescent(); // Duration, descent
        double dur_seg = workoutHeader.getSegmentsDuration(); // Duration, segment
        double dist_seg = workoutHeader.getDistsegments(); // Distance, segment
        double distDescent = workoutHeader.getDistdescent(); // Distance, descent
        double distFlat = workoutHeader.getDistflat(); // Distance, flat
        double distClimbing = workoutHeader.getDistclimbing(); // Distance, climbing
        double gradDescent = workoutHeader.getToteledescent();
        double gradClimbing = workoutHeader.getToteleclimbing();

        // Average gradients stay 0 when the matching distance is not positive. This avoids
        // division by zero and drops the grade term, e.g. 50 over 1000 gives 0.05.
        double avgGradDescent = 0.0D;
        double avgGradClimbing = 0.0D;

        if ( distDescent > 0.0 )
            avgGradDescent = gradDescent / distDescent;

        if ( distClimbing > 0.0 )
            avgGradClimbing = gradClimbing / distClimbing;

        // --- Calculate consumed energy in kJ...
        switch ( sport )
        {
        case 0: // RUNNING
            // Distance times 1000 over milliseconds gives m/s when distance is in metres. Example:
            // 5000 over 1,800,000 ms is 2.78 m/s, so VO2 = 2.78*0.2*60 + 3.5 = 36.8 ml/kg/min,
            // which for 70 kg over 30 min is about 1618 kJ.
            if ( dur_flat != 0.0 ) // VO2=3.5+(0.2*SpeedPerMinute)
            {
                // Speed of flat summarized distance
                double df = ( distFlat * 1000.0 ) / dur_flat;

                double Vo2 = df * 0.2D * VMPS_TO_VMPMIN + RESTING_VO2;

                energyKJ = Vo2 * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }
            else
            {
                // Zero flat duration sets the -1 marker only when there is no descent or climbing
                // either. Otherwise the sum starts at 0 and the branches below add to it.
                energyKJ = ( dur_descent != 0.0 || dur_climbing != 0.0 ) ? 0.0 : -1.0;
            }

            // Descent and climbing are added onto the flat result, so the flat branch must run
            // first.
            if ( dur_descent != 0.0 ) // VO2=3.5+(0.2*SpeedPerMinute)+(0.9*SpeedPerMinute*Grade)
            {
                // Speed of descent summarized distance
                double df = ( distDescent * 1000.0 ) / dur_descent;

                double Vo2Abs = df * 0.2D * VMPS_TO_VMPMIN + df * 0.9D * VMPS_TO_VMPMIN * avgGradDescent
                        + RESTING_VO2;

                energyKJ += Vo2Abs * userWeight * ML_TO_L * dur_descent * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }

            if ( dur_climbing != 0.0 ) // VO2=3.5+(0.2*SpeedPerMinute)+(0.9*SpeedPerMinute*Grade)
            {
                // Speed of climbing summarized distance
                double df = ( distClimbing * 1000.0 ) / dur_climbing;

                double Vo2Abs = df * 0.2D * VMPS_TO_VMPMIN + df * 0.9D * VMPS_TO_VMPMIN * avgGradClimbing
                        + RESTING_VO2;

                energyKJ += Vo2Abs * userWeight * ML_TO_L * dur_climbing * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }

            break;

        case 1: // INLINE_SKATING
        case 2: // ICE_SKATING
        case 3: // INLINE_SKATING_FITNESS
            // -- flat
            if ( dur_flat != 0.0D )
            {
                // Flat ground passes gradient 0. VO2 is 1.8 per watt per kg plus a 7.0 baseline,
                // so 248 W at 70 kg gives 248*1.8/70 + 7 = 13.4.
                double work_rate = calcWorkRate( distFlat, ( ( distFlat * 1000.0D ) / dur_flat ), userWeight, 0.0D ); // Workrate
                                                                                                                  // in
                                                                                                                  // Watts
                double Vo2Abs = work_rate * 1.8D / userWeight + 7.0D;

                energyKJ = Vo2Abs * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }
            else
            {
                energyKJ = ( dur_descent != 0.0D || dur_climbing != 0.0D ) ? 0.0D : -1.0D;
            }

            // -- descent
            if ( ( dur_descent != 0.0D ) )
            {
                // Descent charges only the 7.0 baseline VO2, with no work-rate term.
                energyKJ += userWeight * 7.0D * ML_TO_L * dur_descent * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }

            // -- climbing
            if ( ( dur_climbing != 0.0D ) )
            {
                // Climbing passes the average climbing gradient, which adds weight*g*v*gradient to
                // the power.
                double work_rate = calcWorkRate( distClimbing, ( ( distClimbing * 1000.0D ) / dur_climbing ),
                        userWeight, avgGradClimbing );// W
                double Vo2Abs = work_rate * 1.8D / userWeight + 7.0D;

                energyKJ += Vo2Abs * userWeight * ML_TO_L * dur_climbing * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }
            break;

        case 4: // INLINE_HOCKEY
        {
            // Fixed 7 MET: 7*3.5 = 24.5 ml/kg/min, so 70 kg over 60 min is about 2153 kJ. It uses
            // segment duration and ignores speed and grade.
            energyKJ = 7.0D * MET_TO_VREL * userWeight * ML_TO_L * dur_seg * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
        }
        break;

        case 40: // INLINE_MARATHON
        {
            // Speed comes from segment totals, but energy is scaled by the flat duration. With no
            // segment duration the speed stays 0 and MET falls to the 1.5 intercept.
            double avgSpeedSeg = 0.0D;
            if ( dur_seg > 0.0D )
                avgSpeedSeg = ( dist_seg * 1000.0D ) / dur_seg;

            // MET=1.5+(0.04984*Speed)
            double met = ( avgSpeedSeg * 0.04984D ) + 1.5D;

            double Vo2Abs = met * MET_TO_VREL;

            energyKJ = Vo2Abs * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
        }
        break;

        case 19: // WHEELING
        {
            // As above, zero segment duration leaves speed 0 and MET at 3.0083.
            double avgSpeedSeg = 0.0D;
            if ( dur_seg > 0.0D )
            {
                avgSpeedSeg = ( dist_seg * 1000.0D ) / dur_seg;
            }

            // MET=3.0083+(0.525*Speed)
            double met = ( avgSpeedSeg * 0.525D ) + 3.0083D;

            double Vo2Abs = met * MET_TO_VREL;

            energyKJ = Vo2Abs * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
        }
        break;

        case 20: // NORDIC_SKIING
        {
            // MET grows exponentially with speed: 0.9758 at 0 m/s, about 7.8 at 1 m/s.
            double avgSpeedSeg = 0.0D;
            if ( dur_seg > 0.0D )
                avgSpeedSeg = ( dist_seg * 1000.0D ) / dur_seg;

            // MET=0.9758*e^(2.0831*Speed)
            double met = Math.exp( avgSpeedSeg * 2.0831D ) * 0.9758D;

            double Vo2Abs = met * MET_TO_VREL;

            energyKJ = Vo2Abs * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
        }
        break;

        case 6: // WALKING
        case 7: // HIKING
        case 8: // CLIMBING
        case 10: // MOUNTAN_BIKING
        case 13: // STAIR_CLIMBING
            // Fixed 7 MET over segment duration, independent of speed and grade.
            energyKJ = 7.0D * MET_TO_VREL * userWeight * ML_TO_L * dur_seg * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            break;

        case 9: // CANOEYING
            // Fixed 5 MET over segment duration.
            energyKJ = 5.0D * MET_TO_VREL * userWeight * ML_TO_L * dur_seg * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            break;

        case 11: // KAYAKING
        case 12: // ROWING
            // Fixed 4 MET over segment duration.
            energyKJ = 4.0D * MET_TO_VREL * userWeight * ML_TO_L * dur_seg * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            break;

        case 14: // BICYCLING
        case 15: // BICYCLING_RACING
        case 16: // BICYCLING_RECREATIONAL
        case 17: // BICYCLING_WORK
        case 18: // BICYCLING_MEDIUM
            // Same structure as running, with half the speed factor (0.1) and double the grade
            // factor (1.8).
            if ( dur_flat != 0.0 ) // VO2=3.5+(0.1*SpeedPerMinute)
            {
                double df = ( distFlat * 1000.0 ) / dur_flat;

                double Vo2 = df * 0.1D * VMPS_TO_VMPMIN + RESTING_VO2;

                energyKJ = Vo2 * userWeight * ML_TO_L * dur_flat * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }
            else
            {
                energyKJ = ( dur_descent != 0.0 || dur_climbing != 0.0 ) ? 0.0 : -1.0;
            }

            if ( dur_descent != 0.0 ) // VO2=3.5+(0.1*SpeedPerMinute)+(1.8*SpeedPerMinute*Grade)
            {
                double df = ( distDescent * 1000.0 ) / dur_descent;

                double Vo2Abs = df * 0.1D * VMPS_TO_VMPMIN + df * 1.8D * VMPS_TO_VMPMIN * avgGradDescent
                        + RESTING_VO2;

                energyKJ += Vo2Abs * userWeight * ML_TO_L * dur_descent * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }

            if ( dur_climbing != 0.0 ) // VO2=3.5+(0.1*SpeedPerMinute)+(1.8*SpeedPerMinute*Grade)
            {
                double df = ( distClimbing * 1000.0 ) / dur_climbing;

                double Vo2Abs = df * 0.1D * VMPS_TO_VMPMIN + df * 1.8D * VMPS_TO_VMPMIN * avgGradClimbing
                        + RESTING_VO2;

                energyKJ += Vo2Abs * userWeight * ML_TO_L * dur_climbing * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            }
            break;

        case 5: // GOLF
        case 21: // PULL_PUSH_TROLLEY
        default:
            // Unlisted sport codes fall back to 1 MET (3.5 ml/kg/min) over segment duration.
            energyKJ = MET_TO_VREL * userWeight * ML_TO_L * dur_seg * MS_TO_MIN * VO2ABS_TO_KCAL * KCAL_TO_KJ;
            break;

        }

        // --- Result scaled by 1000
        if ( energyKJ != -1.0 )
            return (int) ( energyKJ * 1000.0 );
        else
            return (int) ( energyKJ );
    }

    /**
     * @brief Function for calculation of corrected energy MET.
     *
     * @param avgSpeed      Average speed in a given time segment.
     * @param userGender    User gender.
     * @param userHeight    User height in m.
     * @param userWeight    User weight in kg.
     * @param userAge       User age in years.
     * @return              Corrected MET.
     */
    static private double correctedMet( double avgSpeed, Gender userGender, double userHeight, double userWeight,
            double userAge )
    {
        double resultMET = 0.0D;

        if ( userGender == Gender.MALE ) // male
            resultMET = 66.473D + ( 5.0033D * ( userHeight * 100.0D ) ) + ( 13.7516D * userWeight )
                    - ( 6.755D * userAge );
        else
            // female
            resultMET = 655.0955D + ( 1.8496D * ( userHeight * 100.0D ) ) + ( 9.5634D * userWeight )
                    - ( 4.6756D * userAge );

        return resultMET;
    }

    /**
     * @brief Function for calculation of work rate.
     *
     * @param dist          Not used.
     * @param velocity      Speed in m/s.
     * @param weight        User weight in kg.
     * @param gradient      Gradient for hilly parts.
     * @return              Work rate in Watts.
     */
    static private double calcWorkRate( double dist, double velocity, double weight, double gradient )
    {
        double velt;

        // Power = weight*g*v*(K1 + gradient) + K2*v^3, then scaled by 6. Example: 70 kg at 5 m/s
        // on the flat gives 18.2 + 23.1 = 41.3, times 6 is about 248.
        velt = weight * EARTH_GRAVITY * velocity * ( K1 + gradient );
        velt = velt + K2 * velocity * velocity * velocity;
        velt = POWER_TO_WORKRATE * velt;

        return velt;
    }
}
